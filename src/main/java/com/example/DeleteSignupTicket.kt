/*
 * Exposes deleteSignupTicket as a (String) -> Unit that forwards the ticket id unchanged.
 */
package com.example

import com.example.viewmodel.StreamViewModel

class DeleteSignupTicket(private val viewModel: StreamViewModel) : (String) -> Unit {
    override fun invoke(ticketId: String) {
        viewModel.deleteSignupTicket(ticketId)
    }
}
