/*
 * Opens a group room when invoked: it clears any pending reply, then passes the group's id to
 * onSelectGroup.
 */
package com.example.screens.admin

import androidx.compose.runtime.MutableState
import com.example.models.StaffChatMessage
import com.example.models.StaffGroupRoom

internal class OpenGroupAction(
    private val onSelectGroup: (String) -> Unit,
    private val group: StaffGroupRoom,
    private val replyingTo: MutableState<StaffChatMessage?>
) : () -> Unit {
    override fun invoke() {
        replyingTo.value = null
        onSelectGroup(group.id)
    }
}
