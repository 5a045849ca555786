/*
 * Wraps the view model's markStaffChatSeen call as a no-argument function object.
 */
package com.example

import com.example.viewmodel.StreamViewModel

class MarkStaffChatSeen(private val viewModel: StreamViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.markStaffChatSeen()
    }
}
