/*
 * Wraps the view model's refreshAllSignupTickets call as a no-argument function object.
 */
package com.example

import com.example.viewmodel.StreamViewModel

class RefreshAllSignupTickets(private val viewModel: StreamViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshAllSignupTickets()
    }
}
