/*
 * The admin panel's Team tab: the registered users with their role badges and the anonymous
 * visitors with their first and last seen times, then the follow-admin popup's editor. Changing a
 * user's role or name, removing the avatar or the user is offered only where UserRole's rules let
 * the signed-in role manage that user's role.
 */
package com.example.screens.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.HideImage
import androidx.compose.material.icons.rounded.ManageAccounts
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.models.AnonymousVisitorItem
import com.example.models.SocialPopupConfig
import com.example.models.UserAccountItem
import com.example.models.UserRole
import com.example.ui.theme.amberAccent
import com.example.ui.theme.amberAccentSoft
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurface
import com.example.ui.theme.statusRed
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.viewmodel.StreamUiState
import com.example.widgets.FollowAdminPopupCard
import com.example.widgets.FollowAdminPopupSingletons
import com.example.widgets.StreamTextField
import com.example.widgets.YellowFlixDevBadge
import com.example.widgets.formatRelativeTimestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no data of its own apart from which dialog is open and the popup draft. Every change goes
 * out through the callbacks, and the lists and counts are read from uiState as given.
 */
@Composable
fun AdminTeamScreen(
    uiState: StreamUiState,
    onRefresh: () -> Unit,
    onUpdateRole: (UserAccountItem, UserRole) -> Unit,
    onUpdateDisplayName: (UserAccountItem, String) -> Unit,
    onRemoveAvatar: (UserAccountItem) -> Unit,
    onRemoveUser: (UserAccountItem) -> Unit,
    onRemoveVisitor: (AnonymousVisitorItem) -> Unit,
    onSavePopupConfig: (SocialPopupConfig, () -> Unit) -> Unit,
) {
    // Keyed on Unit, so the refresh runs once when the screen enters composition and not on each
    // recomposition; later refreshes come from the header button.
    LaunchedEffect(Unit) { onRefresh() }
    // The user whose rename dialog is open; null hides it. A row's rename callback sets it, and
    // that is what opens the dialog below the list.
    var renaming by remember { mutableStateOf<UserAccountItem?>(null) }
    // The user waiting for removal confirmation. onRemoveUser is called only from that dialog's
    // confirm button.
    var removing by remember { mutableStateOf<UserAccountItem?>(null) }
    // The popup's draft lives outside the list, so scrolling its editor away keeps what was typed.
    val popupDraft = remember(uiState.socialPopupConfig) { mutableStateOf(uiState.socialPopupConfig) }
    // The signed-in role; both the canManage flag and the role menu's choices are asked of it
    // through canModifyRole.
    val actor = uiState.userRole

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(oledBackground).testTag("team_list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Team", style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.Bold))
                    // The three counts are shown as uiState supplies them; they are not recomputed
                    // from the lists below.
                    Text(
                        "${uiState.registeredUsersCount} registered • ${uiState.anonymousUsersCount} anonymous • ${uiState.totalUsersCount} total",
                        style = MaterialTheme.typography.bodySmall.copy(color = textMuted)
                    )
                }
                IconButton(onClick = onRefresh, modifier = Modifier.testTag("team_refresh")) {
                    Icon(Icons.Rounded.Refresh, "Refresh team", tint = textPrimary)
                }
            }
        }
        // Keyed by uid, so a row keeps its own menu state when the list changes. assignableRoles
        // drops the user's current role and any role for which canModifyRole is false, so the menu
        // offers neither a no-op nor a role the actor may not manage.
        items(uiState.teamUsers, key = { it.uid }) { user ->
            TeamUserRow(
                user = user,
                canManage = actor.canModifyRole(user.role),
                assignableRoles = UserRole.entries.filter { actor.canModifyRole(it) && it != user.role },
                onUpdateRole = { onUpdateRole(user, it) },
                onRename = { renaming = user },
                onRemoveAvatar = { onRemoveAvatar(user) },
                onRemove = { removing = user }
            )
        }
        item { SectionTitle("Anonymous visitors") }
        // The prefix keeps visitor ids from clashing with user uids, because LazyColumn needs keys
        // that are unique across all of its items.
        items(uiState.anonymousVisitors, key = { "visitor_${it.id}" }) { visitor ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(oledSurface).padding(12.dp).testTag("visitor_${visitor.id}"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(visitor.label, style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary, fontWeight = FontWeight.SemiBold))
                    // firstSeenAt is read as epoch milliseconds and printed as an absolute day,
                    // short month, year and 24-hour time, with Locale.US fixing the month names;
                    // lastSeenAt goes through formatRelativeTimestamp instead.
                    Text(
                        "First seen ${SimpleDateFormat("d MMM yyyy, HH:mm", Locale.US).format(Date(visitor.firstSeenAt))} • last seen ${formatRelativeTimestamp(visitor.lastSeenAt)}",
                        style = MaterialTheme.typography.labelSmall.copy(color = textMuted)
                    )
                }
                // Unlike a registered user, a visitor is removed at once, with no confirmation
                // dialog.
                IconButton(onClick = { onRemoveVisitor(visitor) }, modifier = Modifier.testTag("visitor_remove_${visitor.id}")) {
                    Icon(Icons.Rounded.Delete, "Remove visitor", tint = statusRed)
                }
            }
        }
        // The state object itself is passed, so the editor writes into the state held by this
        // screen.
        item { SocialPopupEditor(popupDraft, uiState.isSaving, onSavePopupConfig) }
    }

    renaming?.let { user ->
        var name by remember(user.uid) { mutableStateOf(user.displayName) }
        // The name field is remembered per uid, so opening the dialog for another user starts from
        // that user's current name. Save is disabled while the field is blank, and both Save and
        // Cancel clear renaming to close the dialog.
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("Display name") },
            text = { StreamTextField(name, { name = it }, "Name", Modifier.testTag("team_name_input")) },
            confirmButton = {
                TextButton(onClick = { onUpdateDisplayName(user, name); renaming = null }, enabled = name.isNotBlank(), modifier = Modifier.testTag("team_name_save")) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("Cancel") } },
            containerColor = oledSurface
        )
    }
    // The title falls back to the e-mail when the display name is blank; confirming calls
    // onRemoveUser first and then clears removing.
    removing?.let { user ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text("Remove ${user.displayName.ifBlank { user.email }}?") },
            text = { Text("The account leaves the team listing.") },
            confirmButton = {
                TextButton(onClick = { onRemoveUser(user); removing = null }, modifier = Modifier.testTag("team_remove_confirm")) { Text("Remove", color = statusRed) }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text("Cancel") } },
            containerColor = oledSurface
        )
    }
}

@Composable
private fun SectionTitle(title: String) {
    // The top padding separates the heading from the last user card above it.
    Text(title, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall.copy(color = amberAccent, fontWeight = FontWeight.Bold))
}

/**
 * One user card. The action row appears only when canManage is true, and each action only forwards
 * to the screen's callbacks.
 */
@Composable
private fun TeamUserRow(
    user: UserAccountItem,
    canManage: Boolean,
    assignableRoles: List<UserRole>,
    onUpdateRole: (UserRole) -> Unit,
    onRename: () -> Unit,
    onRemoveAvatar: () -> Unit,
    onRemove: () -> Unit,
) {
    // Menu state for this card only; because the rows are keyed by uid, it stays with the same
    // user.
    var rolesOpen by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(oledSurface).padding(12.dp).testTag("team_user_${user.uid}"),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            MemberAvatar(user.displayName, user.avatarUrl, 40.dp)
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(user.displayName.ifBlank { "No name" }, style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary, fontWeight = FontWeight.Bold))
                    YellowFlixDevBadge(userRole = user.role)
                }
                Text(user.email, style = MaterialTheme.typography.labelSmall.copy(color = textMuted))
            }
        }
        // Without permission the card shows only who the user is.
        if (canManage) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The Box anchors the DropdownMenu to the role button, so the menu opens beside
                // it.
                Box {
                    IconButton(onClick = { rolesOpen = true }, modifier = Modifier.testTag("team_role_${user.uid}")) {
                        Icon(Icons.Rounded.ManageAccounts, "Change role", tint = amberAccent)
                    }
                    DropdownMenu(expanded = rolesOpen, onDismissRequest = { rolesOpen = false }) {
                        // Each choice closes the menu first and then reports the role; the screen
                        // pairs the role with this user.
                        assignableRoles.forEach { role ->
                            DropdownMenuItem(
                                text = { Text(role.label) },
                                onClick = { rolesOpen = false; onUpdateRole(role) },
                                modifier = Modifier.testTag("team_role_option_${role.name}")
                            )
                        }
                    }
                }
                IconButton(onClick = onRename, modifier = Modifier.testTag("team_rename_${user.uid}")) {
                    Icon(Icons.Rounded.Edit, "Change name", tint = textPrimary)
                }
                // Shown only when there is an avatar to remove.
                if (user.avatarUrl.isNotBlank()) {
                    IconButton(onClick = onRemoveAvatar, modifier = Modifier.testTag("team_remove_avatar_${user.uid}")) {
                        Icon(Icons.Rounded.HideImage, "Remove avatar", tint = textPrimary)
                    }
                }
                // This only asks the screen for confirmation; nothing is removed until the
                // dialog's confirm button is pressed.
                IconButton(onClick = onRemove, modifier = Modifier.testTag("team_remove_${user.uid}")) {
                    Icon(Icons.Rounded.Delete, "Remove user", tint = statusRed)
                }
            }
        }
    }
}

// A round avatar: the picture when there is one, otherwise the name's first letter.
@Composable
internal fun MemberAvatar(name: String, avatarUrl: String, size: Dp) {
    // The soft amber background shows behind the initial, and the clip keeps the picture round.
    Box(Modifier.size(size).clip(CircleShape).background(amberAccentSoft), contentAlignment = Alignment.Center) {
        if (avatarUrl.isNotBlank()) {
            // Crop fills the whole circle, and the name goes into the content description.
            AsyncImage(model = avatarUrl, contentDescription = "$name's avatar", contentScale = ContentScale.Crop, modifier = Modifier.size(size))
        } else {
            Text(name.take(1).uppercase(), style = MaterialTheme.typography.titleMedium.copy(color = amberAccent, fontWeight = FontWeight.Bold))
        }
    }
}

// The admins' editor of the follow-admin popup, with the popup's card as a preview of the draft.
@Composable
private fun SocialPopupEditor(draftState: MutableState<SocialPopupConfig>, isSaving: Boolean, onSave: (SocialPopupConfig, () -> Unit) -> Unit) {
    // Each edit below replaces the whole config with a copy and writes it straight into the
    // screen's state.
    var draft by draftState
    // The preview and saved flags belong to the editor and are reset if it leaves composition.
    var previewing by remember { mutableStateOf(false) }
    var savedNote by remember { mutableStateOf(false) }
    Surface(shape = RoundedCornerShape(16.dp), color = oledSurface, border = BorderStroke(1.dp, oledBorder), modifier = Modifier.testTag("popup_editor")) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Follow-admin popup", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold))
                // Toggling only changes the draft; nothing is stored until Save is pressed.
                Switch(checked = draft.enabled, onCheckedChange = { draft = draft.copy(enabled = it) }, modifier = Modifier.testTag("popup_enabled"))
            }
            StreamTextField(draft.title, { draft = draft.copy(title = it) }, "Title")
            StreamTextField(draft.subtitle, { draft = draft.copy(subtitle = it) }, "Subtitle")
            StreamTextField(draft.instagramUrl, { draft = draft.copy(instagramUrl = it) }, "Instagram link", Modifier.testTag("popup_instagram"))
            StreamTextField(draft.youtubeUrl, { draft = draft.copy(youtubeUrl = it) }, "YouTube link", Modifier.testTag("popup_youtube"))
            StreamTextField(draft.facebookUrl, { draft = draft.copy(facebookUrl = it) }, "Facebook link", Modifier.testTag("popup_facebook"))
            StreamTextField(draft.tiktokUrl, { draft = draft.copy(tiktokUrl = it) }, "TikTok link", Modifier.testTag("popup_tiktok"))
            Text("Shown for ${draft.displaySeconds} s", style = MaterialTheme.typography.labelMedium.copy(color = textMuted))
            // A range of 3 to 15 with 11 steps gives 13 positions, one for each whole second: (15
            // − 3) / 12 = 1, so toInt loses nothing when the value changes.
            Slider(
                value = draft.displaySeconds.toFloat(),
                onValueChange = { draft = draft.copy(displaySeconds = it.toInt()) },
                valueRange = 3f..15f,
                steps = 11
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = { previewing = !previewing }, modifier = Modifier.testTag("popup_preview"), content = FollowAdminPopupSingletons.previewContent)
                // The draft is sent as it stands at the click. The callback passed with it sets
                // savedNote, so Saved appears only once the caller invokes that callback; the
                // button is disabled while uiState reports a save in progress.
                Button(onClick = { onSave(draft) { savedNote = true } }, enabled = !isSaving, modifier = Modifier.testTag("popup_save")) { Text("Save") }
                if (savedNote) Text("Saved", style = MaterialTheme.typography.labelMedium.copy(color = amberAccent))
            }
            // The preview shows the unsaved draft, and its close action clears previewing.
            if (previewing) FollowAdminPopupCard(draft, { previewing = false }, FollowAdminPopupSingletons.closeIcon)
        }
    }
}
