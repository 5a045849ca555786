/*
 * Holds one movie request, its status and admin reply; every field defaults.
 */
package com.example.models

data class MovieRequestItem(
    val id: String = "",
    val name: String = "",
    val message: String = "",
    val status: RequestStatus = RequestStatus.PENDING,
    val adminReply: String = "",
    val createdAt: Long = 0L,
)
