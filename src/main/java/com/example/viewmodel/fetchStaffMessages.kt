/*
 * Loads the chat messages of one staff group from the view model's repository, using the user's ID
 * token.
 */
package com.example.viewmodel

import com.example.models.AuthUser
import com.example.models.StaffChatMessage

// Any failure is swallowed and reported as null.
suspend fun fetchStaffMessages(
    viewModel: StreamViewModel,
    groupId: String,
    user: AuthUser,
): List<StaffChatMessage>? = runCatching {
    viewModel.repository.fetchStaffChatMessages(groupId, user.idToken)
}.getOrNull()
