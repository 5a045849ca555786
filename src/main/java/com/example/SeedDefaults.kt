/*
 * Wraps the view model's seedDefaults call as a no-argument function object.
 */
package com.example

import com.example.viewmodel.StreamViewModel

class SeedDefaults(private val viewModel: StreamViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.seedDefaults()
    }
}
