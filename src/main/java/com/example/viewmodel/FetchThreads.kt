/*
 * Loads every support chat thread with the user's ID token, turning any thrown exception into
 * null.
 */
package com.example.viewmodel

import com.example.models.AuthUser

internal suspend fun StreamViewModel.fetchThreads(user: AuthUser) = runCatching { repository.fetchAllSupportChatThreads(user.idToken) }.getOrNull()
