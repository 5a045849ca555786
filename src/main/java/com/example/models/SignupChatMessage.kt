/*
 * Holds one signup chat message; defaults build an "Unknown" USER sender with empty text.
 */
package com.example.models

data class SignupChatMessage(
    val id: String = "",
    val text: String = "",
    val isFromAdmin: Boolean = false,
    val senderName: String = "Unknown",
    val senderRole: UserRole = UserRole.USER,
    val senderAvatarUrl: String = "",
    val createdAt: Long = 0L,
)
