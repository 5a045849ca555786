/*
 * Holds one support chat message as an immutable value. Every property has a default, so an
 * instance can be built with no arguments; reactions default to an empty map.
 */
package com.example.models

data class SupportChatMessage(
    val id: String = "",
    val text: String = "",
    val imageUrl: String = "",
    val isFromAdmin: Boolean = false,
    val senderName: String = "",
    val senderRole: UserRole = UserRole.USER,
    val senderAvatarUrl: String = "",
    val createdAt: Long = 0L,
    val isUnsent: Boolean = false,
    val unsentBy: String = "",
    val replyToText: String = "",
    val replyToSender: String = "",
    val reactions: Map<String, String> = emptyMap()
)
