/*
 * Loads one support chat thread by its ID from the view model's repository.
 */
package com.example.viewmodel

import com.example.models.AuthUser
import com.example.models.SupportChatThread

// Any failure is swallowed and reported as null.
suspend fun fetchSupportChatThread(
    viewModel: StreamViewModel,
    chatId: String,
    user: AuthUser?,
): SupportChatThread? = runCatching {
    // A null user sends a null token instead of skipping the call.
    viewModel.repository.fetchSupportChatThread(chatId, user?.idToken)
}.getOrNull()
