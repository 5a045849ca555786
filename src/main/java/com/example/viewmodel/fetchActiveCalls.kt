/*
 * Loads all active call sessions from the view model's repository.
 */
package com.example.viewmodel

import com.example.models.ActiveCallSession
import com.example.models.AuthUser

// Any failure is swallowed and reported as null.
suspend fun fetchActiveCalls(
    viewModel: StreamViewModel,
    user: AuthUser?,
): List<ActiveCallSession>? = runCatching {
    // A null user still makes the request, with a null token.
    val token = user?.idToken
    viewModel.repository.fetchAllActiveCalls(token)
}.getOrNull()
