/*
 * Describes one account of the users listing, with its role.
 */
package com.example.models

data class UserAccountItem(
    val uid: String = "",
    val email: String = "",
    val displayName: String = "",
    val avatarUrl: String = "",
    val role: UserRole = UserRole.USER,
    val updatedAt: Long = 0L,
)
