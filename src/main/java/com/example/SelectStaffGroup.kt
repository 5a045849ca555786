/*
 * Exposes selectStaffGroup as a (String) -> Unit that forwards the room id unchanged to the view
 * model.
 */
package com.example

import com.example.viewmodel.StreamViewModel

class SelectStaffGroup(private val viewModel: StreamViewModel) : (String) -> Unit {
    override fun invoke(roomId: String) {
        viewModel.selectStaffGroup(roomId)
    }
}
