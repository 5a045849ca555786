/*
 * Opens a direct-message room when invoked, recording the member's uid as the active partner
 * before handing the room id to onSelectGroup.
 */
package com.example.screens.admin

import androidx.compose.runtime.MutableState
import com.example.models.StaffChatMessage
import com.example.models.UserAccountItem

internal class OpenDmAction(
    private val member: UserAccountItem,
    private val onSelectGroup: (String) -> Unit,
    private val dmRoomId: String,
    private val activeDmPartnerUid: MutableState<String?>,
    private val replyingTo: MutableState<StaffChatMessage?>
) : () -> Unit {
    override fun invoke() {
        activeDmPartnerUid.value = member.uid
        // Any reply being drafted in the previous room is dropped.
        replyingTo.value = null
        onSelectGroup(dmRoomId)
    }
}
