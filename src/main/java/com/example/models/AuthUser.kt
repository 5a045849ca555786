/*
 * Signed-in user with tokens, role and profile data, where the role decides the permission flags.
 */
package com.example.models

data class AuthUser(
    val uid: String,
    val email: String,
    val displayName: String,
    val idToken: String,
    val refreshToken: String = "",
    val expiresAtMs: Long = 0L,
    val role: UserRole = UserRole.USER,
    val avatarUrl: String = ""
) {
    /**
     * Also true for one fixed email, compared ignoring case, whatever the role.
     */
    val isOwner: Boolean
        get() = role == UserRole.OWNER || email.equals("owner@mail.example", ignoreCase = true)

    /**
     * Admin rights follow the role's developer-mode flag, not isOwner.
     */
    val isAdmin: Boolean
        get() = role.canUseDeveloperMode
}
