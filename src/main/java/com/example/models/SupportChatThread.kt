/*
 * Holds one user's support chat with the admins, and derives the unread marks of each side from
 * the latest message of the other side and that side's last-seen time.
 */
package com.example.models

data class SupportChatThread(
    val chatId: String = "",
    val userName: String = "",
    val userEmail: String = "",
    val userAvatarUrl: String = "",
    val lastMessageText: String = "",
    val lastSenderIsAdmin: Boolean = false,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val userLastSeenAt: Long = 0L,
    val adminLastSeenAt: Long = 0L,
    val messages: List<SupportChatMessage> = emptyList(),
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
