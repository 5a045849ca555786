/*
 * Wraps refreshAllSupportChatThreads as a no-argument function object that adds no logic of its
 * own.
 */
package com.example

import com.example.viewmodel.StreamViewModel

class RefreshAllSupportChatThreads(private val viewModel: StreamViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshAllSupportChatThreads()
    }
}
