/*
 * The staff room, shown by the staff_room route and the admin panel's Staff Room tab: the group
 * rooms and the team members to write to directly (with each direct room's last message and an
 * unread mark), the selected room's messages oldest first, and the composer. A tap on a message
 * opens its actions: reactions, reply, and unsend for one's own. The header starts a call in the
 * room and creates a new group; the room is marked seen whenever its messages change.
 */
package com.example.screens.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.GroupAdd
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.example.models.ActiveCallSession
import com.example.models.StaffChatMessage
import com.example.models.StaffGroupRoom
import com.example.ui.theme.amberAccent
import com.example.ui.theme.amberAccentSoft
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurface
import com.example.ui.theme.oledSurfaceElevated
import com.example.ui.theme.statusRed
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.viewmodel.StreamUiState
import com.example.widgets.MessengerChatComponentsSingletons
import com.example.widgets.StreamTextField
import com.example.widgets.formatRelativeTimestamp

/**
 * These are the fixed reactions offered in the actions dialog. Each emoji also forms its button's
 * test tag.
 */
private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢")

/**
 * All room data comes from uiState, and every action goes out through a callback. Local state
 * covers only the reply target, the message whose actions are open, a DM partner picked here, a
 * full-screen photo, the new-group form and the draft text. With onBack null, no back button is
 * drawn.
 */
@Composable
fun AdminStaffRoomScreen(
    uiState: StreamUiState,
    onRefresh: () -> Unit,
    onSelectGroup: (String) -> Unit,
    onCreateGroup: (String, String, () -> Unit) -> Unit,
    onMarkSeen: () -> Unit,
    onSendMessage: (String, StaffChatMessage?) -> Unit,
    onReact: (StaffChatMessage, String) -> Unit,
    onUnsend: (StaffChatMessage) -> Unit,
    onStartCall: (ActiveCallSession) -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // This uid is compared with message senders and used to build direct room ids.
    val myUid = uiState.currentUser?.uid.orEmpty()
    val selectedId = uiState.selectedStaffGroupId
    // These are held as MutableState objects rather than delegated values because they are passed
    // to the action helpers and dialogs, which set them.
    val replyingTo = remember { mutableStateOf<StaffChatMessage?>(null) }
    val actionTarget = remember { mutableStateOf<StaffChatMessage?>(null) }
    val activeDmPartnerUid = remember { mutableStateOf<String?>(null) }
    val fullScreenPhotoUrl = remember { mutableStateOf<String?>(null) }
    var creatingGroup by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }

    // On first composition, the state is refreshed and then the current selectedStaffGroupId is
    // handed back to onSelectGroup, in that order.
    LaunchedEffect(Unit) {
        onRefresh()
        onSelectGroup(selectedId)
    }
    // Runs again whenever the message list or the direct summaries change, so messages arriving
    // while the screen is open are marked seen too.
    LaunchedEffect(uiState.staffChatMessages, uiState.teamDirectSummaries) { onMarkSeen() }

    val isDirect = StaffGroupRoom.isDirectRoomId(selectedId)
    // The partner is either the member tapped in the DM row or the one whose direct room id with
    // myUid equals selectedId. The second case finds the partner when the room was selected before
    // this screen opened.
    val partner = uiState.teamUsers.firstOrNull { it.uid == activeDmPartnerUid.value || StaffGroupRoom.directRoomId(myUid, it.uid) == selectedId }
    // A direct room uses the partner's name, or "Direct chat" if none is found. A group uses its
    // name, or "Staff Room" when the id matches no group.
    val roomTitle = if (isDirect) partner?.displayName ?: "Direct chat" else uiState.staffGroups.firstOrNull { it.id == selectedId }?.name ?: "Staff Room"
    // Everyone except the current user whose role may use developer mode can be messaged directly.
    val members = uiState.teamUsers.filter { it.uid != myUid && it.role.canUseDeveloperMode }

    Column(Modifier.fillMaxSize().background(oledBackground).imePadding().testTag("staff_room")) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) {
                IconButton(onClick = onBack, modifier = Modifier.testTag("staff_back")) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back", tint = textPrimary)
                }
            }
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(roomTitle, style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(if (isDirect) "Direct message" else "Staff group", style = MaterialTheme.typography.labelSmall.copy(color = textMuted))
            }
            // A group room starts a group call with an empty targetChatId; a direct room starts a
            // one-to-one call aimed at the partner's uid.
            IconButton(
                onClick = {
                    onStartCall(ActiveCallSession(roomId = selectedId, title = roomTitle, isGroupCall = !isDirect, targetChatId = if (isDirect) partner?.uid.orEmpty() else ""))
                },
                modifier = Modifier.testTag("staff_call_button")
            ) { Icon(Icons.Rounded.Call, "Start call", tint = amberAccent) }
            // Tapping again hides the form.
            IconButton(onClick = { creatingGroup = !creatingGroup }, modifier = Modifier.testTag("staff_new_group")) {
                Icon(Icons.Rounded.GroupAdd, "New group", tint = textPrimary)
            }
        }

        // The name and description are remembered inside this branch, so closing the form drops
        // what was typed and reopening starts empty.
        if (creatingGroup) {
            var name by remember { mutableStateOf("") }
            var description by remember { mutableStateOf("") }
            Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                StreamTextField(name, { name = it }, "Group name", Modifier.testTag("staff_group_name"))
                StreamTextField(description, { description = it }, "Description", Modifier.testTag("staff_group_description"))
                Row {
                    // Create is on only with a non-blank name, sent as typed. The form closes only
                    // when the caller runs the callback.
                    TextButton(onClick = { onCreateGroup(name, description) { creatingGroup = false } }, enabled = name.isNotBlank(), modifier = Modifier.testTag("staff_group_create")) { Text("Create") }
                    TextButton(onClick = { creatingGroup = false }) { Text("Cancel", color = textMuted) }
                }
            }
        }
        // There is one chip per group, keyed by id; the selected group is drawn in amber.
        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(uiState.staffGroups, key = { it.id }) { group ->
                val selected = group.id == selectedId
                Surface(
                    onClick = OpenGroupAction(onSelectGroup, group, replyingTo),
                    shape = RoundedCornerShape(50),
                    color = if (selected) amberAccent else oledSurfaceElevated,
                    border = BorderStroke(1.dp, oledBorder),
                    modifier = Modifier.testTag("staff_group_${group.id}")
                ) { AdminStaffGroupRow(uiState.activeCalls.any { it.roomId == group.id }, selected, group)() }
            }
        }
        // The second row lists the members for direct messages.
        LazyRow(contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(members, key = { it.uid }) { member ->
                val roomId = StaffGroupRoom.directRoomId(myUid, member.uid)
                // A member's summary is found by the shared direct room id.
                val summary = uiState.teamDirectSummaries.firstOrNull { it.roomId == roomId }
                // A dot shows when a summary exists, its last sender is someone else and it is
                // newer than lastSeenStaffChatTs. For example, updatedAt 2000 against lastSeen
                // 1500, sent by the partner, shows the dot; once the current user replies,
                // lastSenderUid matches and it goes.
                val unread = summary != null && summary.lastSenderUid != myUid && summary.updatedAt > uiState.lastSeenStaffChatTs
                Surface(
                    onClick = OpenDmAction(member, onSelectGroup, roomId, activeDmPartnerUid, replyingTo),
                    shape = RoundedCornerShape(14.dp),
                    color = if (roomId == selectedId) amberAccentSoft else oledSurface,
                    border = BorderStroke(1.dp, if (roomId == selectedId) amberAccent else oledBorder),
                    modifier = Modifier.widthIn(max = 180.dp).testTag("staff_dm_${member.uid}")
                ) {
                    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        MemberAvatar(member.displayName, member.avatarUrl, 30.dp)
                        Column(Modifier.weight(1f, fill = false)) {
                            Text(member.displayName, style = MaterialTheme.typography.labelMedium.copy(color = textPrimary, fontWeight = FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Without a summary, the member's role label stands in for the last
                            // message.
                            Text(
                                summary?.lastMessageText ?: member.role.label,
                                style = MaterialTheme.typography.labelSmall.copy(color = textMuted),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.testTag("staff_dm_last_${member.uid}")
                            )
                        }
                        if (unread) Box(Modifier.size(8.dp).clip(CircleShape).background(amberAccent).testTag("staff_dm_unread_${member.uid}"))
                    }
                }
            }
        }

        // Keyed on the message count, so the list jumps to the newest message when one is added or
        // removed, but not when a reaction changes. An empty list is skipped.
        val listState = rememberLazyListState()
        LaunchedEffect(uiState.staffChatMessages.size) {
            if (uiState.staffChatMessages.isNotEmpty()) listState.scrollToItem(uiState.staffChatMessages.lastIndex)
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("staff_messages"),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Messages are keyed by id. Tapping a bubble sets actionTarget, and tapping a photo
            // sets the full-screen URL.
            items(uiState.staffChatMessages, key = { it.id }) { msg ->
                StaffMessageBubble(msg, msg.senderUid == myUid, SetActionTargetAction(msg, actionTarget), FullScreenPhotoSetter(fullScreenPhotoUrl))
            }
        }

        // The banner shows while a reply target is set, quoting its sender and text on one line.
        replyingTo.value?.let { target ->
            Row(Modifier.fillMaxWidth().background(oledSurface).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Replying to ${target.senderName}: ${target.text}",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall.copy(color = textMuted),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Clearing the target removes the banner; the draft text stays.
                IconButton(onClick = { replyingTo.value = null }, content = MessengerChatComponentsSingletons.cancelReplyIcon)
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            StreamTextField(draft, { draft = it }, "Message", Modifier.weight(1f).testTag("staff_message_input"), singleLine = false, maxLines = 4)
            // Send is on only for a non-blank draft, so whitespace alone cannot be sent. The draft
            // goes out untrimmed with the reply target, and both are then cleared.
            IconButton(
                onClick = {
                    onSendMessage(draft, replyingTo.value)
                    draft = ""
                    replyingTo.value = null
                },
                enabled = draft.isNotBlank(),
                modifier = Modifier.testTag("staff_send_button")
            ) { Icon(Icons.AutoMirrored.Rounded.Send, "Send", tint = amberAccent) }
        }
    }

    // Drawn outside the Column so the dialog overlays the whole screen. Unsend is offered only for
    // the user's own messages.
    actionTarget.value?.let { msg ->
        StaffMessageActions(msg, msg.senderUid == myUid, actionTarget, onReact = { onReact(msg, it) }, onReply = { replyingTo.value = msg }, onUnsend = { onUnsend(msg) })
    }
    // usePlatformDefaultWidth = false lets the photo fill the screen. Dismissing the dialog and
    // the close icon both clear the URL, which removes the dialog.
    fullScreenPhotoUrl.value?.let { url ->
        Dialog(onDismissRequest = { fullScreenPhotoUrl.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                AsyncImage(model = url, contentDescription = "Photo", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                IconButton(onClick = { fullScreenPhotoUrl.value = null }, modifier = Modifier.align(Alignment.TopEnd), content = MessengerChatComponentsSingletons.closePhotoIcon)
            }
        }
    }
}

/**
 * Own messages align to the end and others to the start. An unsent message cannot be tapped and
 * shows "Message unsent" in place of its text, though its reply quote and photo are still drawn.
 */
@Composable
private fun StaffMessageBubble(msg: StaffChatMessage, mine: Boolean, onOpenActions: () -> Unit, onOpenPhoto: (String) -> Unit) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Text(
            "${msg.senderName} • ${msg.senderRole.label} • ${formatRelativeTimestamp(msg.createdAt)}",
            style = MaterialTheme.typography.labelSmall.copy(color = textMuted)
        )
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (mine) amberAccentSoft else oledSurfaceElevated,
            border = BorderStroke(1.dp, if (mine) amberAccent.copy(alpha = 0.4f) else oledBorder),
            modifier = Modifier.widthIn(max = 300.dp).clickable(enabled = !msg.isUnsent, onClick = onOpenActions).testTag("staff_msg_${msg.id}")
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // The quoted line appears only when the message replies to something with text.
                if (msg.replyToText.isNotBlank()) {
                    Text("↪ ${msg.replyToSender}: ${msg.replyToText}", style = MaterialTheme.typography.labelSmall.copy(color = textMuted), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                if (msg.imageUrl.isNotBlank()) {
                    AsyncImage(
                        model = msg.imageUrl,
                        contentDescription = "Photo",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.heightIn(max = 200.dp).clip(RoundedCornerShape(10.dp)).clickable { onOpenPhoto(msg.imageUrl) }
                    )
                }
                if (msg.isUnsent) {
                    Text("Message unsent", style = MaterialTheme.typography.bodyMedium.copy(color = textMuted, fontWeight = FontWeight.Light))
                } else if (msg.text.isNotBlank()) {
                    Text(msg.text, style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary))
                }
            }
        }
        // Reaction values are grouped and counted, so values 👍, 👍, ❤️ show as "👍 2  ❤️"; a single
        // reaction shows the emoji alone.
        if (msg.reactions.isNotEmpty()) {
            Text(
                msg.reactions.values.groupingBy { it }.eachCount().entries.joinToString("  ") { (emoji, count) -> if (count > 1) "$emoji $count" else emoji },
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.testTag("staff_reactions_${msg.id}")
            )
        }
    }
}

/**
 * Each action runs its callback and then close(), which clears actionTarget and removes the
 * dialog. Tapping outside closes it the same way.
 */
@Composable
private fun StaffMessageActions(
    msg: StaffChatMessage,
    mine: Boolean,
    actionTarget: MutableState<StaffChatMessage?>,
    onReact: (String) -> Unit,
    onReply: () -> Unit,
    onUnsend: () -> Unit,
) {
    val close = { actionTarget.value = null }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(msg.text, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium) },
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each emoji button sends its reaction and closes the dialog.
                REACTIONS.forEach { emoji ->
                    TextButton(onClick = { onReact(emoji); close() }, modifier = Modifier.testTag("staff_react_$emoji")) { Text(emoji) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onReply(); close() }, modifier = Modifier.testTag("staff_reply")) {
                Icon(Icons.AutoMirrored.Rounded.Reply, null)
                Text("Reply")
            }
        },
        dismissButton = {
            if (mine) {
                TextButton(onClick = { onUnsend(); close() }, modifier = Modifier.testTag("staff_unsend")) {
                    Icon(Icons.Rounded.Undo, null, tint = statusRed)
                    Text("Unsend", color = statusRed)
                }
            }
        },
        containerColor = oledSurface
    )
}
