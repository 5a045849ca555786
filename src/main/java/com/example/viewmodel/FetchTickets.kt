/*
 * Loads all signup tickets with the user's ID token, returning null when the call throws.
 */
package com.example.viewmodel

import com.example.models.AuthUser

internal suspend fun StreamViewModel.fetchTickets(user: AuthUser) = runCatching { repository.fetchAllSignupTickets(user.idToken) }.getOrNull()
