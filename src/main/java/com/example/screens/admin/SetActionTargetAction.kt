/*
 * Click callback that marks its message as the target for message actions, replacing any earlier
 * target.
 */
package com.example.screens.admin

import androidx.compose.runtime.MutableState
import com.example.models.StaffChatMessage

internal class SetActionTargetAction(
    private val msg: StaffChatMessage,
    private val actionTarget: MutableState<StaffChatMessage?>
) : () -> Unit {
    override fun invoke() {
        actionTarget.value = msg
    }
}
