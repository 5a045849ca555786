/*
 * Forwards a name, a description and a success callback, in that order, to the view model's
 * createStaffGroup as one function object.
 */
package com.example

import com.example.viewmodel.StreamViewModel

class CreateStaffGroup(private val viewModel: StreamViewModel) : (String, String, () -> Unit) -> Unit {
    override fun invoke(name: String, description: String, onSuccess: () -> Unit) {
        viewModel.createStaffGroup(name, description, onSuccess)
    }
}
