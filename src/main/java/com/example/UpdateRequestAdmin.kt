/*
 * Forwards an id, a status and notes, in that order, to the view model's updateRequestAdmin as one
 * function object.
 */
package com.example

import com.example.models.RequestStatus
import com.example.viewmodel.StreamViewModel

class UpdateRequestAdmin(private val viewModel: StreamViewModel) : (String, RequestStatus, String) -> Unit {
    override fun invoke(id: String, status: RequestStatus, notes: String) {
        viewModel.updateRequestAdmin(id, status, notes)
    }
}
