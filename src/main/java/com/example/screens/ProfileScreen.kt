/*
 * The signed-in user's profile: avatar with upload and removal, name, e-mail and role, the
 * developer-mode switch for a role that may use it, the way into the staff room for the team, and
 * sign-out.
 */
package com.example.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.screens.admin.MemberAvatar
import com.example.ui.theme.amberAccent
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledSurface
import com.example.ui.theme.statusRed
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.viewmodel.StreamUiState
import com.example.widgets.YellowFlixDevBadge

/**
 * Shows the current user's profile and sends each action to a callback, and renders nothing when
 * uiState has no current user. An avatar chosen in the system photo picker goes to onUploadAvatar
 * along with the Context. Upload progress, developer-mode state and the unread staff count come
 * back only through uiState. The developer-mode switch and the staff room button appear together,
 * only when canToggleDeveloperMode is true. Back, the avatar upload and sign-out are always shown,
 * while avatar removal depends on a stored avatar URL.
 */
@Composable
fun ProfileScreen(
    uiState: StreamUiState,
    onUploadAvatar: (Context, Uri) -> Unit,
    onRemoveAvatar: () -> Unit,
    onSetDeveloperMode: (Boolean) -> Unit,
    onOpenStaffRoom: () -> Unit,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
) {
    // Returning early skips every later composable, including registering the picker launcher, so
    // the screen stays blank until a user is set.
    val user = uiState.currentUser ?: return
    val context = LocalContext.current
    // The launcher is remembered across recompositions. A null uri means the picker closed with no
    // choice, and then nothing is sent.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onUploadAvatar(context, uri)
    }
    Column(
        Modifier.fillMaxSize().background(oledBackground).statusBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("profile_back")) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back", tint = textPrimary)
            }
            Text("Profile", style = MaterialTheme.typography.titleLarge.copy(color = textPrimary, fontWeight = FontWeight.Bold))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            MemberAvatar(user.displayName, user.avatarUrl, 72.dp)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(user.displayName, style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.Bold))
                Text(user.email, style = MaterialTheme.typography.bodySmall.copy(color = textMuted))
                YellowFlixDevBadge(userRole = user.role)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button is disabled while isUploadingPoster is true, which blocks a second pick
            // during an upload. Its label scales uploadProgress to a percent and truncates it, so
            // 0.437 shows Uploading 43%.
            Button(
                onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !uiState.isUploadingPoster,
                modifier = Modifier.testTag("profile_upload_avatar")
            ) { Text(if (uiState.isUploadingPoster) "Uploading ${(uiState.uploadProgress * 100).toInt()}%" else "Upload avatar") }
            // Remove avatar appears only when avatarUrl holds some non-whitespace text.
            if (user.avatarUrl.isNotBlank()) {
                OutlinedButton(onClick = onRemoveAvatar, modifier = Modifier.testTag("profile_remove_avatar")) { Text("Remove avatar") }
            }
        }
        if (uiState.canToggleDeveloperMode) {
            Surface(shape = RoundedCornerShape(14.dp), color = oledSurface, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Developer mode", style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary, fontWeight = FontWeight.SemiBold))
                        Text("Shows the admin panel on the home screen", style = MaterialTheme.typography.labelSmall.copy(color = textMuted))
                    }
                    // The switch is controlled: checked comes from developerModeEnabled, so a tap
                    // changes it only after the caller updates uiState.
                    Switch(checked = uiState.developerModeEnabled, onCheckedChange = onSetDeveloperMode, modifier = Modifier.testTag("profile_developer_mode"))
                }
            }
            OutlinedButton(onClick = onOpenStaffRoom, modifier = Modifier.fillMaxWidth().testTag("profile_staff_room")) {
                // The unread count is appended only when above zero, so 3 unread messages read
                // Staff room (3) and none reads Staff room.
                Text(if (uiState.unreadStaffChatCount > 0) "Staff room (${uiState.unreadStaffChatCount})" else "Staff room", color = amberAccent)
            }
        }
        // Sign-out has statusRed as its container color and calls onSignOut on tap, with no
        // confirmation step.
        Button(
            onClick = onSignOut,
            colors = ButtonDefaults.buttonColors(containerColor = statusRed),
            modifier = Modifier.fillMaxWidth().testTag("profile_sign_out")
        ) { Text("Sign out") }
    }
}
