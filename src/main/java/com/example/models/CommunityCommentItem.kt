/*
 * Holds one comment on a community post, with its replies.
 */
package com.example.models

data class CommunityCommentItem(
    val id: String = "",
    val uid: String = "",
    val authorName: String = "",
    val authorAvatarUrl: String = "",
    val isAdmin: Boolean = false,
    val authorRole: UserRole = UserRole.USER,
    val text: String = "",
    val createdAt: Long = 0L,
    val replies: List<CommunityReplyItem> = emptyList(),
)
