/*
 * Wraps the view model's refreshTeamUsers call as a no-argument function object.
 */
package com.example

import com.example.viewmodel.StreamViewModel

class RefreshTeamUsers(private val viewModel: StreamViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshTeamUsers()
    }
}
