/*
 * Exposes deleteRequestAdmin as a (String) -> Unit, passing the id straight through to the view
 * model.
 */
package com.example

import com.example.viewmodel.StreamViewModel

class DeleteRequestAdmin(private val viewModel: StreamViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.deleteRequestAdmin(id)
    }
}
