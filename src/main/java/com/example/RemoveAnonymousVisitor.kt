/*
 * Exposes removeAnonymousVisitor as a one-argument function that hands the whole
 * AnonymousVisitorItem, not just an id, to the view model.
 */
package com.example

import com.example.models.AnonymousVisitorItem
import com.example.viewmodel.StreamViewModel

class RemoveAnonymousVisitor(private val viewModel: StreamViewModel) : (AnonymousVisitorItem) -> Unit {
    override fun invoke(visitor: AnonymousVisitorItem) {
        viewModel.removeAnonymousVisitor(visitor)
    }
}
