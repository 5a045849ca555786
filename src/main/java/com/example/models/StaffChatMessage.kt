/*
 * Chat message record whose fields all have defaults, so it can be built with no arguments; a
 * message belongs to the main staff room unless another group id is given.
 */
package com.example.models

data class StaffChatMessage(
    val id: String = "",
    val groupId: String = StaffGroupRoom.DEFAULT_GROUP_ID,
    val senderUid: String = "",
    val senderName: String = "",
    val senderRole: UserRole = UserRole.STAFF,
    val senderAvatarUrl: String = "",
    val text: String = "",
    val imageUrl: String = "",
    val createdAt: Long = 0L,
    val isUnsent: Boolean = false,
    val unsentBy: String = "",
    val replyToText: String = "",
    val replyToSender: String = "",
    val reactions: Map<String, String> = emptyMap(),
)
