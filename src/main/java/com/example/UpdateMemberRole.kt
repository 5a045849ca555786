/*
 * Adapts updateMemberRole to a function type taking the whole UserAccountItem and the target
 * UserRole, and forwards both without checks.
 */
package com.example

import com.example.models.UserAccountItem
import com.example.models.UserRole
import com.example.viewmodel.StreamViewModel

class UpdateMemberRole(private val viewModel: StreamViewModel) : (UserAccountItem, UserRole) -> Unit {
    override fun invoke(user: UserAccountItem, role: UserRole) {
        viewModel.updateMemberRole(user, role)
    }
}
