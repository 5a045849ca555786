/*
 * Exposes removeTeamUser as a (UserAccountItem) -> Unit that forwards the account item unchanged
 * to the view model.
 */
package com.example

import com.example.models.UserAccountItem
import com.example.viewmodel.StreamViewModel

class RemoveTeamUser(private val viewModel: StreamViewModel) : (UserAccountItem) -> Unit {
    override fun invoke(user: UserAccountItem) {
        viewModel.removeTeamUser(user)
    }
}
