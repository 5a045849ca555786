/*
 * Wraps the view model's removeMyAvatar call as a no-argument function object.
 */
package com.example

import com.example.viewmodel.StreamViewModel

class RemoveMyAvatar(private val viewModel: StreamViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.removeMyAvatar()
    }
}
