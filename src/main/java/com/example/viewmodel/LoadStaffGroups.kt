/*
 * Loads staff groups with the actor's token, yielding null rather than throwing on failure.
 */
package com.example.viewmodel

import com.example.models.AuthUser
import com.example.models.StaffGroupRoom

internal suspend fun StreamViewModel.loadStaffGroups(actor: AuthUser): List<StaffGroupRoom>? =
    runCatching { repository.fetchStaffGroups(actor.idToken) }.getOrNull()
