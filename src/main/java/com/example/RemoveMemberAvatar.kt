/*
 * Exposes removeMemberAvatar as a one-argument function that takes the whole UserAccountItem
 * rather than an id.
 */
package com.example

import com.example.models.UserAccountItem
import com.example.viewmodel.StreamViewModel

class RemoveMemberAvatar(private val viewModel: StreamViewModel) : (UserAccountItem) -> Unit {
    override fun invoke(user: UserAccountItem) {
        viewModel.removeMemberAvatar(user)
    }
}
