/*
 * Holds one reply to a comment on a community post.
 */
package com.example.models

data class CommunityReplyItem(
    val id: String = "",
    val uid: String = "",
    val authorName: String = "",
    val authorAvatarUrl: String = "",
    val isAdmin: Boolean = false,
    val authorRole: UserRole = UserRole.USER,
    val text: String = "",
    val createdAt: Long = 0L,
)
