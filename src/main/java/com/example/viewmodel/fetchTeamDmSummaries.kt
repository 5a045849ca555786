/*
 * Loads team direct-message summaries for the user from the view model's repository.
 */
package com.example.viewmodel

import com.example.models.AuthUser
import com.example.models.TeamDirectSummary

// Any failure is swallowed and reported as null.
suspend fun fetchTeamDmSummaries(
    viewModel: StreamViewModel,
    user: AuthUser,
): List<TeamDirectSummary>? = runCatching {
    // Both the user's uid and ID token are sent, in that order.
    viewModel.repository.fetchTeamDirectSummaries(
        user.uid,
        user.idToken,
    )
}.getOrNull()
