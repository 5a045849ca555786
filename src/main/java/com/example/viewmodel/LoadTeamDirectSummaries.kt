/*
 * Loads the actor's team direct summaries, yielding null rather than throwing if the fetch fails.
 */
package com.example.viewmodel

import com.example.models.AuthUser
import com.example.models.TeamDirectSummary

internal suspend fun StreamViewModel.loadTeamDirectSummaries(actor: AuthUser): List<TeamDirectSummary>? =
    runCatching { repository.fetchTeamDirectSummaries(actor.uid, actor.idToken) }.getOrNull()
