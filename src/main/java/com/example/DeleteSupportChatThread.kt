/*
 * Exposes deleteSupportChatThread as a (String) -> Unit that forwards the thread id unchanged to
 * the view model.
 */
package com.example

import com.example.viewmodel.StreamViewModel

class DeleteSupportChatThread(private val viewModel: StreamViewModel) : (String) -> Unit {
    override fun invoke(threadId: String) {
        viewModel.deleteSupportChatThread(threadId)
    }
}
