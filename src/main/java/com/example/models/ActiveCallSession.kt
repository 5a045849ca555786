/*
 * A call session record whose fields all have defaults, so it can be built with no arguments.
 */
package com.example.models

data class ActiveCallSession(
    val roomId: String = "",
    val title: String = "",
    val callType: CallType = CallType.AUDIO,
    val isGroupCall: Boolean = false,
    val targetChatId: String = "",
    val hostUid: String = "",
    val hostName: String = "",
    val hostRole: UserRole = UserRole.OWNER,
    val status: String = "active",
    val startedAt: Long = 0L,
    val participants: Map<String, String> = emptyMap()
) {
    /**
     * Only the exact lowercase "active" counts, and the default status makes a fresh instance
     * active.
     */
    val isActive: Boolean
        get() = status == "active"
}
