/*
 * Fetches all team users with the given user's ID token, returning null if the repository call
 * throws.
 */
package com.example.viewmodel

import com.example.models.AuthUser

internal suspend fun StreamViewModel.fetchTeamUsers(user: AuthUser) = runCatching { repository.fetchAllUsers(user.idToken) }.getOrNull()
