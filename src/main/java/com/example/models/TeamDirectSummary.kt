/*
 * Summarises one direct chat between two team members: the partner and the last message.
 */
package com.example.models

data class TeamDirectSummary(
    val roomId: String = "",
    val partnerUid: String = "",
    val partnerName: String = "",
    val lastMessageText: String = "",
    val lastSenderUid: String = "",
    val lastSenderName: String = "",
    val lastSenderRole: UserRole = UserRole.USER,
    val updatedAt: Long = 0L,
)
