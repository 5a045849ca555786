/*
 * Loads staff group rooms from the view model's repository using the user's ID token.
 */
package com.example.viewmodel

import com.example.models.AuthUser
import com.example.models.StaffGroupRoom

// Any failure is swallowed and reported as null.
suspend fun fetchStaffGroups(
    viewModel: StreamViewModel,
    user: AuthUser,
): List<StaffGroupRoom>? = runCatching {
    viewModel.repository.fetchStaffGroups(user.idToken)
}.getOrNull()
