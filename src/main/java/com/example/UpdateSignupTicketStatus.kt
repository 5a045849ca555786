/*
 * Adapts updateSignupTicketStatus to a two-argument function type, passing the ticket id and new
 * SignupRequestStatus through in the same order.
 */
package com.example

import com.example.models.SignupRequestStatus
import com.example.viewmodel.StreamViewModel

class UpdateSignupTicketStatus(private val viewModel: StreamViewModel) : (String, SignupRequestStatus) -> Unit {
    override fun invoke(ticketId: String, status: SignupRequestStatus) {
        viewModel.updateSignupTicketStatus(ticketId, status)
    }
}
