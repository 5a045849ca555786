package com.example.models

data class SignupRequestTicket(
    val code: String = "",
    val displayName: String = "Unknown",
    val status: SignupRequestStatus = SignupRequestStatus.PENDING,
    val approvedUid: String = "",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val userLastSeenAt: Long = 0L,
    val adminLastSeenAt: Long = 0L,
    val messages: List<SignupChatMessage> = emptyList(),
) {
    val latestUserMessageAt: Long
        get() = messages.lastOrNull { !it.isFromAdmin }?.createdAt ?: 0L

    val latestAdminMessageAt: Long
        get() = messages.lastOrNull { it.isFromAdmin }?.createdAt ?: 0L

    val hasUnreadForAdmin: Boolean
        get() = latestUserMessageAt > 0L && latestUserMessageAt > adminLastSeenAt

    val hasUnreadForUser: Boolean
        get() = latestAdminMessageAt > 0L && latestAdminMessageAt > userLastSeenAt
}
