/*
 * Forwards a UserAccountItem and a new name to updateMemberDisplayName, passing the name exactly
 * as given without trimming.
 */
package com.example

import com.example.models.UserAccountItem
import com.example.viewmodel.StreamViewModel

class UpdateMemberDisplayName(private val viewModel: StreamViewModel) : (UserAccountItem, String) -> Unit {
    override fun invoke(user: UserAccountItem, name: String) {
        viewModel.updateMemberDisplayName(user, name)
    }
}
