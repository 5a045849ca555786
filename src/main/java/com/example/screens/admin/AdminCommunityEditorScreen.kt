/*
 * Renders an admin screen that both composes community posts and lists the existing feed. All form
 * state lives in local remembered state, and every lasting change is handed to caller callbacks.
 * Create and edit share one composer: choosing Edit on a feed card copies that post into the form
 * fields, and the publish button rebuilds a full post from those fields, validates it, sends it
 * upward and clears the form. Image picks and camera shots skip the publish button and call the
 * save callback at once with a Uri, while avatar picks go to a separate upload callback. A delete
 * request first opens a confirmation dialog and only then reaches the delete callback.
 */
package com.example.screens.admin

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Poll
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.example.models.AuthUser
import com.example.models.CommunityPostItem
import com.example.models.StreamDefaults
import com.example.models.UserRole
import com.example.ui.theme.amberAccent
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurfaceElevated
import com.example.ui.theme.statusGreen
import com.example.ui.theme.statusRed
import com.example.ui.theme.statusRedSoft
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.viewmodel.StreamUiState
import com.example.widgets.CommunityPostCard
import com.example.widgets.StreamStatCard
import com.example.widgets.StreamTextField
import com.example.widgets.TeamProfileAvatar
import com.example.widgets.YellowFlixDevBadge
import java.io.File

/**
 * The screen never writes posts itself, so saves, deletes, pins and votes appear only when the
 * caller passes in a new posts list. onSavePost receives either a full post with a null Uri
 * (publish) or a sparse post plus an image Uri (gallery or camera). onVotePoll gets the post id
 * first, then the option index. uiState supplies the role and the isSaving, isUploadingPoster and
 * uploadProgress values that disable buttons and drive the progress bar.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminCommunityScreen(
    posts: List<CommunityPostItem>,
    uiState: StreamUiState,
    currentUser: AuthUser?,
    onSavePost: (CommunityPostItem, Uri?) -> Unit,
    onDeletePost: (CommunityPostItem) -> Unit,
    onVotePoll: (String, Int) -> Unit,
    onTogglePin: (CommunityPostItem) -> Unit = {},
    onUploadAvatar: (Uri) -> Unit = {},
    onRemoveMyAvatar: () -> Unit = {},
    isImgBbConfigured: Boolean = true
) {
    // Used only for the confirming tap in the delete dialog.
    val haptic = LocalHapticFeedback.current
    // Needed for the camera's cache directory, the FileProvider authority and image preparation
    // before an upload.
    val context = LocalContext.current

    // Keyed on posts, so the sort reruns only when a new list arrives and not on every keystroke
    // in the form.
    val sortedPosts = remember(posts) {
        // Pinned posts come first because true sorts above false in a descending order; within
        // each group the newest createdAt comes first. For example, a pinned post at createdAt 100
        // precedes an unpinned one at 200, which precedes an unpinned one at 150.
        posts.sortedWith(
            compareByDescending<CommunityPostItem> { it.pinned }
                .thenByDescending { it.createdAt }
        )
    }

    // Feeds the Yours stat card and also decides whether the amber notice under the stat cards is
    // shown.
    val myPostCount = remember(posts, currentUser) {
        // A missing user yields empty strings, and the isNotBlank guards below stop those from
        // matching posts whose authorUid or authorName is also empty.
        val uid = currentUser?.uid.orEmpty()
        val name = currentUser?.displayName.orEmpty()
        // A post counts when its authorUid equals the user id, when its author name equals the
        // display name ignoring case, or when its role is OWNER (the role the stored "Admin" reads
        // as). Because the publish button always writes that role, every post saved from this
        // composer counts. With no signed-in user, only OWNER-role posts count.
        posts.count {
            (uid.isNotBlank() && it.authorUid == uid) ||
                (name.isNotBlank() && it.authorName.equals(name, true)) ||
                it.authorRole == UserRole.OWNER
        }
    }

    // Counts every post carrying a poll, that is two options or more.
    val totalPolls = remember(posts) { posts.count { it.hasPoll } }
    // Counts all pinned posts, not only the current user's.
    val pinnedCount = remember(posts) { posts.count { it.pinned } }
    // Passed to feed cards only for posts judged to be the current user's, so those cards show the
    // latest avatar.
    val myAvatarUrl = currentUser?.avatarUrl.orEmpty()

    // Form state uses plain remember, so a configuration change such as a rotation drops a
    // half-written draft and any edit in progress. A non-null editingPost switches the composer
    // heading, help text and save label into edit mode, and supplies the id and createdAt that a
    // save keeps.
    val editingPost = remember { mutableStateOf<CommunityPostItem?>(null) }
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // Set only by typing or by primeForEdit from the edited post; publish sends its trimmed value
    // as the post's imageUrl.
    val imageUrl = remember { mutableStateOf("") }
    // Starts on the first configured tag; COMMUNITY_POST_TAGS must not be empty, or first() throws
    // here and in resetForm.
    val selectedTag = remember { mutableStateOf(StreamDefaults.COMMUNITY_POST_TAGS.first()) }
    // Only the composer's flag; it changes a post's pin state when that post is next published.
    val pinned = remember { mutableStateOf(false) }
    // The poll fields are shown, and a poll is sent on publish, only while this is true.
    val includePoll = remember { mutableStateOf(false) }
    val pollQuestion = remember { mutableStateOf("") }
    // Two blank options is the floor the UI keeps, since remove buttons appear only when there are
    // more than two options.
    val pollOptions = remember { mutableStateOf(listOf("", "")) }
    // Null or blank hides the error banner. Only a failed publish sets it; a successful publish,
    // primeForEdit and resetForm clear it.
    val validationError = remember { mutableStateOf<String?>(null) }

    // Non-null while the delete confirmation dialog is open, holding the post the user asked to
    // delete.
    var pendingDelete by remember { mutableStateOf<CommunityPostItem?>(null) }
    // Keeps the file Uri handed to the camera, because the result callback receives only a success
    // flag and must still know where the photo was written.
    var pendingCameraUri by remember { mutableStateOf<Uri?>(null) }

    // Falls back from full name to email to the fixed "Admin Team" label, skipping blank values.
    // The publish button repeats the same chain for a new post's authorName, so this label
    // matches what is saved; an edited post keeps its author.
    val postingAsName = currentUser?.displayName?.takeIf { it.isNotBlank() }
        ?: currentUser?.email?.takeIf { it.isNotBlank() }
        ?: "Admin Team"

    // Copies every editable field of a post into the form and clears any old error. It is called
    // from a feed card's Edit action and replaces an unsaved draft without asking. A post whose
    // poll has no options gets two blank option fields.
    val primeForEdit: (CommunityPostItem) -> Unit = { post ->
        editingPost.value = post
        title.value = post.title
        description.value = post.description
        imageUrl.value = post.imageUrl
        selectedTag.value = when {
            // The tag is kept only if it is still one of the offered chips; otherwise the first
            // chip is selected.
            post.tag in StreamDefaults.COMMUNITY_POST_TAGS ->
                post.tag
            else -> StreamDefaults.COMMUNITY_POST_TAGS.first()
        }
        pinned.value = post.pinned
        includePoll.value = post.hasPoll
        pollQuestion.value = post.pollQuestion
        pollOptions.value = post.pollOptions.takeIf { it.isNotEmpty() }
            ?: listOf("", "")
        validationError.value = null
    }

    // Returns every field to its start value. Clearing editingPost makes the next save create a
    // new post instead of updating one. Used after a successful publish and when the post being
    // edited is deleted.
    val resetForm: () -> Unit = {
        editingPost.value = null
        title.value = ""
        description.value = ""
        imageUrl.value = ""
        selectedTag.value = StreamDefaults.COMMUNITY_POST_TAGS.first()
        pinned.value = false
        includePoll.value = false
        pollQuestion.value = ""
        pollOptions.value = listOf("", "")
        validationError.value = null
    }

    // A chosen image goes straight to onUploadAvatar; a cancelled picker returns null and nothing
    // is called.
    val avatarPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri: Uri? -> if (uri != null) onUploadAvatar(uri) }
    )

    // Unlike the publish button, this saves as soon as an image is chosen. The post sent is built
    // only from the editing id (empty when not editing) and the current title, with every other
    // field at its default, and it is paired with the image Uri.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri: Uri? ->
            if (uri != null) {
                // The Uri returned here, not the picked one, is what reaches onSavePost; an image
                // that can't be read sends nothing, as a null Uri would publish the sparse post.
                val toUpload = prepareCommunityImageForUpload(context, uri) ?: return@rememberLauncherForActivityResult
                // The form is not reset here, so the draft stays on screen after the image save is
                // sent.
                onSavePost(
                    CommunityPostItem(
                        id = editingPost.value?.id ?: "",
                        title = title.value
                    ),
                    toUpload
                )
            }
        }
    )

    // TakePicture reports only whether it succeeded, so the photo's location comes from
    // pendingCameraUri rather than from the result.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
        onResult = { success: Boolean ->
            if (success && pendingCameraUri != null) {
                // Sends a post with only the id set, plus the camera file Uri. A failed or
                // cancelled capture sends nothing, and pendingCameraUri keeps the unused Uri until
                // the next shot replaces it.
                onSavePost(
                    CommunityPostItem(
                        id = editingPost.value?.id ?: ""
                    ),
                    pendingCameraUri
                )
            }
        }
    )

    // The dialog is composed only while pendingDelete is set; dismissing or cancelling clears it
    // without calling onDeletePost.
    pendingDelete?.let { targetPost ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            containerColor = oledSurfaceElevated,
            titleContentColor = textPrimary,
            textContentColor = textMuted,
            title = {
                Text("Delete update?")
            },
            text = {
                Text(
                    text = "This removes the post and its attached image from the community page.",
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onDeletePost(targetPost)
                        if (editingPost.value?.id == targetPost.id) {
                            // Without this the composer would still hold the deleted post, and the
                            // next publish would carry that post's id and createdAt. An edit of a
                            // different post is left untouched.
                            resetForm()
                        }
                        pendingDelete = null
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = statusRed,
                        contentColor = oledBackground
                    )
                ) {
                    Text("Delete", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {
                    Text("Cancel", color = textMuted)
                }
            }
        )
    }

    // One scrolling list holds three fixed items (summary, composer, feed heading) followed by one
    // item per sorted post, so the composer scrolls away together with the feed.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(oledBackground),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Summary card: title, help text that depends on the mode, four stat cards and the
        // conditional notice; every count shown is computed above.
        item {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = oledSurfaceElevated,
                border = BorderStroke(1.dp, oledBorder)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        text = "Community Updates Composer",
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = textPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )

                    // The help text switches on editingPost, the same flag that changes the
                    // composer heading and the save button label.
                    Text(
                        text = when {
                            editingPost.value != null ->
                                "You are editing a live community post. Change text, swap the image, poll, pin state, or tag, then save."
                            else ->
                                "Share movie drops, fixes, maintenance notes, and viewer polls. Images and polls are admin-only on create/edit; voters see interactive poll UI."
                        },
                        style = MaterialTheme.typography.bodySmall.copy(color = textMuted)
                    )

                    // The four cards get equal width because each has weight 1f.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Uses the raw posts size, which always equals sortedPosts.size because
                        // sorting neither adds nor drops posts.
                        StreamStatCard(
                            modifier = Modifier.weight(1f),
                            label = "Posts",
                            value = posts.size.toString(),
                            icon = Icons.Rounded.Forum
                        )
                        // myPostCount includes every Admin-role post, so this number can exceed
                        // the posts written by the current user.
                        StreamStatCard(
                            modifier = Modifier.weight(1f),
                            label = "Yours",
                            value = myPostCount.toString(),
                            icon = Icons.Rounded.Person
                        )
                        StreamStatCard(
                            modifier = Modifier.weight(1f),
                            label = "Pinned",
                            value = pinnedCount.toString(),
                            icon = Icons.Rounded.PushPin
                        )
                        StreamStatCard(
                            modifier = Modifier.weight(1f),
                            label = "Polls",
                            value = totalPolls.toString(),
                            icon = Icons.Rounded.Poll
                        )
                    }

                    // Shown whenever at least one post counts as Yours. The feed order itself
                    // comes only from sortedPosts, which sorts by pinned state and then by
                    // creation time.
                    if (myPostCount > 0) {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = amberAccent.copy(alpha = 0.10f),
                            border = BorderStroke(1.dp, amberAccent.copy(alpha = 0.35f))
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Rounded.SwapVert,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = amberAccent
                                )
                                Text(
                                    text = "My-first rule is on — your auto-posted updates stay at the top of the community feed.",
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        color = amberAccent,
                                        fontWeight = FontWeight.Bold
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }

        // Composer card. Every control reads and writes the remembered form state, and nothing
        // reaches a callback until publish, a gallery pick, a camera shot or an avatar action.
        item {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = oledSurfaceElevated,
                border = BorderStroke(1.dp, oledBorder)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The heading follows edit mode, which primeForEdit sets and resetForm clears.
                    Text(
                        text = if (editingPost.value != null) "Edit Community Post" else "Create New Community Update",
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = textPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )

                    // Posting-as identity with profile photo upload and removal
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = oledBackground,
                        border = BorderStroke(1.dp, oledBorder)
                    ) {
                        // SpaceBetween pushes the avatar buttons to the end. The identity block
                        // takes the remaining width through weight, so a long name is cut with an
                        // ellipsis instead of pushing the buttons off screen.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Row(
                                modifier = Modifier.weight(1f),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // Reads the avatar from currentUser directly, so a new upload
                                // appears here only after the caller supplies an updated user.
                                TeamProfileAvatar(
                                    avatarUrl = currentUser?.avatarUrl.orEmpty(),
                                    userRole = uiState.userRole,
                                    size = 38,
                                    contentDescription = "Your community profile photo"
                                )
                                Spacer(Modifier.width(10.dp))
                                Column {
                                    Text(
                                        text = "Posting as",
                                        style = MaterialTheme.typography.labelSmall.copy(color = textMuted)
                                    )
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                                    ) {
                                        // The same fallback name that publish stores as
                                        // authorName, kept to one line.
                                        Text(
                                            text = postingAsName,
                                            style = MaterialTheme.typography.titleSmall.copy(
                                                color = textPrimary,
                                                fontWeight = FontWeight.Bold
                                            ),
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        // The badge depends only on the role from uiState.
                                        YellowFlixDevBadge(userRole = uiState.userRole)
                                    }
                                }
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Disabled while a post image is uploading or a save is running,
                                // so an avatar upload cannot start alongside either.
                                TextButton(
                                    onClick = {
                                        avatarPickerLauncher.launch(
                                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                        )
                                    },
                                    enabled = !uiState.isUploadingPoster && !uiState.isSaving,
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                                ) {
                                    // Reads Add PFP when the avatar is missing or blank, and
                                    // Change otherwise.
                                    Text(
                                        text = if (currentUser?.avatarUrl.isNullOrBlank()) "Add PFP" else "Change",
                                        color = amberAccent,
                                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                                    )
                                }
                                // Removal is offered only when an avatar exists. Unlike the change
                                // button, it stays enabled during an image upload and is blocked
                                // only by isSaving.
                                if (!currentUser?.avatarUrl.isNullOrBlank()) {
                                    TextButton(
                                        onClick = onRemoveMyAvatar,
                                        enabled = !uiState.isSaving,
                                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp)
                                    ) {
                                        Text("Remove")
                                    }
                                }
                            }
                        }
                    }

                    // The chips act as a single choice: tapping one replaces selectedTag, and
                    // tapping the selected chip leaves it selected.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The chip set comes only from COMMUNITY_POST_TAGS, which is why
                        // primeForEdit falls back when a post's tag is not in that list.
                        StreamDefaults.COMMUNITY_POST_TAGS.forEach { tag ->
                            val isSelected = selectedTag.value == tag
                            // The selected chip is filled amber with no border; the others get the
                            // dark background and a 1dp border.
                            Surface(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(20.dp))
                                    .clickable { selectedTag.value = tag },
                                shape = RoundedCornerShape(20.dp),
                                color = if (isSelected) amberAccent else oledBackground,
                                border = if (isSelected) null else BorderStroke(1.dp, oledBorder)
                            ) {
                                Text(
                                    text = tag,
                                    style = MaterialTheme.typography.labelMedium.copy(
                                        color = if (isSelected) oledBackground else textMuted,
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                    ),
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp)
                                )
                            }
                        }
                    }

                    // Input longer than 140 characters is dropped whole, not cut: pasting a
                    // 200-character string leaves the title unchanged. The length is checked
                    // before publish trims the text.
                    StreamTextField(
                        value = title.value,
                        onValueChange = { if (it.length <= 140) title.value = it },
                        label = "Post Title (optional)",
                        modifier = Modifier.testTag("community_title_input"),
                        placeholder = "e.g., Fullscreen Player Fix & New 4K Server Live!"
                    )

                    // Uses the same whole-input rejection as the title, with a 2500-character
                    // ceiling; the field grows from three to seven visible lines.
                    StreamTextField(
                        value = description.value,
                        onValueChange = { if (it.length <= 2500) description.value = it },
                        label = "Description / Update Note (optional)",
                        modifier = Modifier.testTag("community_desc_input"),
                        placeholder = "Explain what was fixed, added, or upcoming maintenance…",
                        minLines = 3,
                        maxLines = 7
                    )

                    // The switch only sets the form flag, and the post's pin state is saved on the
                    // next publish. Pinning a card directly in the feed goes through onTogglePin
                    // instead.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(oledBackground)
                            .border(1.dp, oledBorder, RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.PushPin,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = amberAccent
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = "Pin this update to the top",
                                style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary)
                            )
                        }
                        Switch(
                            checked = pinned.value,
                            onCheckedChange = { pinned.value = it },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = oledBackground,
                                checkedTrackColor = amberAccent,
                                uncheckedThumbColor = textMuted,
                                uncheckedTrackColor = oledSurfaceElevated
                            )
                        )
                    }

                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                text = "Attach Update Image (Optional)",
                                style = MaterialTheme.typography.titleSmall.copy(color = textPrimary)
                            )
                            // Only a notice; the upload buttons below stay enabled whatever
                            // isImgBbConfigured is.
                            if (!isImgBbConfigured) {
                                Text(
                                    text = "Add IMGBB_API_KEY in Secrets",
                                    style = MaterialTheme.typography.labelSmall.copy(color = amberAccent)
                                )
                            }
                        }

                        // The preview follows whatever string is in the URL field and disappears
                        // when that string is blank; Coil loads it asynchronously in a 16:9 crop.
                        if (imageUrl.value.isNotBlank()) {
                            AsyncImage(
                                model = imageUrl.value,
                                contentDescription = "Community post image preview",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(16f / 9f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(oledSurfaceElevated)
                                    .border(1.dp, oledBorder, RoundedCornerShape(12.dp))
                            )
                        }

                        // Both buttons take equal width and share the same isUploadingPoster gate.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Opens the picker limited to images; the chosen image is saved at
                            // once through photoPickerLauncher instead of waiting for publish.
                            Button(
                                onClick = {
                                    photoPickerLauncher.launch(
                                        PickVisualMediaRequest(
                                            ActivityResultContracts.PickVisualMedia.ImageOnly
                                        )
                                    )
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("community_upload_gallery_button"),
                                enabled = !uiState.isUploadingPoster,
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = oledSurfaceElevated,
                                    contentColor = amberAccent
                                ),
                                border = BorderStroke(1.dp, amberAccent.copy(alpha = 0.6f))
                            ) {
                                Text("Upload from gallery")
                            }
                            // Each tap builds a new file name from the current time, so
                            // consecutive shots do not overwrite each other. The authority string
                            // must match a FileProvider declared for the app, or getUriForFile
                            // throws.
                            OutlinedButton(
                                onClick = {
                                    // The camera writes into a cache file shared through the app's FileProvider
                                    val file = File(context.cacheDir, "community_camera_${System.currentTimeMillis()}.jpg")
                                    val uri = FileProvider.getUriForFile(
                                        context,
                                        "${context.packageName}.fileprovider",
                                        file
                                    )
                                    pendingCameraUri = uri
                                    cameraLauncher.launch(uri)
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("community_upload_camera_button"),
                                enabled = !uiState.isUploadingPoster,
                                shape = RoundedCornerShape(10.dp),
                                border = BorderStroke(1.dp, oledBorder)
                            ) {
                                Text("Take photo")
                            }
                        }

                        // Shown only while isUploadingPoster is true; the same flag also disables
                        // both image buttons, the avatar change button and publish.
                        if (uiState.isUploadingPoster) {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The bar is clamped to at least 5 percent so some fill shows at
                                // the start: at progress 0 the bar shows 5 percent while the label
                                // reads 0%.
                                LinearProgressIndicator(
                                    progress = { uiState.uploadProgress.coerceIn(0.05f, 1f) },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(6.dp)
                                        .clip(RoundedCornerShape(4.dp)),
                                    color = amberAccent,
                                    trackColor = oledSurfaceElevated
                                )
                                // Multiplies the raw fraction and truncates it, so 0.427 shows
                                // 42%; values outside 0 to 1 are not clamped here.
                                Text(
                                    text = "Uploading image to ImgBB… ${(uiState.uploadProgress * 100).toInt()}%",
                                    style = MaterialTheme.typography.labelSmall.copy(color = amberAccent)
                                )
                            }
                        }

                        // Can be edited by hand with no length limit. Publish trims it, and the
                        // trimmed text is what validation and the saved post receive.
                        StreamTextField(
                            value = imageUrl.value,
                            onValueChange = { imageUrl.value = it },
                            label = "Image URL (auto-filled after upload or paste link)",
                            modifier = Modifier.testTag("community_image_url_input"),
                            placeholder = "https://i.ibb.co/..."
                        )
                    }

                    // The border turns amber while the poll is switched on, matching includePoll.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = oledBackground,
                        border = BorderStroke(
                            1.dp,
                            if (includePoll.value) amberAccent.copy(alpha = 0.65f) else oledBorder
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Row(
                                    modifier = Modifier.weight(1f),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    Icon(
                                        imageVector = Icons.Rounded.Poll,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = amberAccent
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Column {
                                        Text(
                                            text = "Add Community Poll",
                                            style = MaterialTheme.typography.titleSmall.copy(
                                                color = textPrimary,
                                                fontWeight = FontWeight.Bold
                                            )
                                        )
                                        Text(
                                            text = "Vote counts & voter results show to Admin only",
                                            style = MaterialTheme.typography.labelSmall.copy(color = statusGreen)
                                        )
                                    }
                                }
                                // Switching the poll off hides the fields but keeps their text, so
                                // switching back restores them; publish ignores them while the
                                // poll is off.
                                Switch(
                                    checked = includePoll.value,
                                    onCheckedChange = { enabled ->
                                        includePoll.value = enabled
                                        if (enabled && pollOptions.value.size < 2) {
                                            // Brings back the two-field floor. The list can be
                                            // shorter only after primeForEdit loaded a poll with a
                                            // single option, since the remove buttons never go
                                            // below two.
                                            pollOptions.value = listOf("", "")
                                        }
                                    },
                                    modifier = Modifier.testTag("community_poll_toggle"),
                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = oledBackground,
                                        checkedTrackColor = amberAccent,
                                        uncheckedThumbColor = textMuted,
                                        uncheckedTrackColor = oledSurfaceElevated
                                    )
                                )
                            }

                            if (includePoll.value) {
                                // A 180-character cap with the same whole-input rejection; a blank
                                // question is allowed and is saved as an empty string.
                                StreamTextField(
                                    value = pollQuestion.value,
                                    onValueChange = { if (it.length <= 180) pollQuestion.value = it },
                                    label = "Poll Question (optional)",
                                    modifier = Modifier.testTag("community_poll_question_input"),
                                    placeholder = "e.g., Which movie should we upload next?"
                                )

                                // The rows are rebuilt from the list on each change, and each
                                // callback captures its own index, so edits and removals touch the
                                // right slot.
                                pollOptions.value.forEachIndexed { index, option ->
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        // Each option is capped at 120 characters, and longer
                                        // input is rejected whole.
                                        StreamTextField(
                                            value = option,
                                            onValueChange = { next ->
                                                if (next.length <= 120) {
                                                    // Copies the list, changes one slot and assigns the
                                                    // new list. Changing the existing list in place
                                                    // would not notify the State, and the field would
                                                    // not update.
                                                    val list = pollOptions.value.toMutableList()
                                                    list[index] = next
                                                    pollOptions.value = list
                                                }
                                            },
                                            label = "Option ${index + 1}",
                                            modifier = Modifier
                                                .weight(1f)
                                                .testTag("community_poll_option_${index + 1}"),
                                            placeholder = "Enter choice ${index + 1}…"
                                        )
                                        // The remove button appears only when there are more than
                                        // two options, so the UI never drops below two fields.
                                        if (pollOptions.value.size > 2) {
                                            // Removing an option shifts the later ones up one
                                            // place, so their labels and test tags renumber.
                                            IconButton(
                                                onClick = {
                                                    val list = pollOptions.value.toMutableList()
                                                    list.removeAt(index)
                                                    pollOptions.value = list
                                                },
                                                modifier = Modifier.size(38.dp)
                                            ) {
                                                Icon(
                                                    imageVector = Icons.Rounded.Close,
                                                    contentDescription = null
                                                )
                                            }
                                        }
                                    }
                                }

                                // Adding is offered only below six options, so six is the UI
                                // maximum; with three options the label reads Add Option (3/6).
                                if (pollOptions.value.size < 6) {
                                    OutlinedButton(
                                        onClick = {
                                            pollOptions.value = pollOptions.value + ""
                                        },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .testTag("community_poll_add_option_button"),
                                        shape = RoundedCornerShape(10.dp),
                                        border = BorderStroke(1.dp, amberAccent.copy(alpha = 0.6f))
                                    ) {
                                        Icon(
                                            imageVector = Icons.Rounded.Add,
                                            contentDescription = null,
                                            modifier = Modifier.size(16.dp),
                                            tint = amberAccent
                                        )
                                        Spacer(Modifier.width(6.dp))
                                        Text(
                                            text = "Add Option (${pollOptions.value.size}/6)",
                                            color = amberAccent,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // The banner shows the message from the last failed publish until the next
                    // successful publish, an Edit tap or a reset.
                    validationError.value?.takeIf { it.isNotBlank() }?.let { error ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = statusRedSoft,
                            border = BorderStroke(1.dp, statusRed.copy(alpha = 0.5f))
                        ) {
                            Text(
                                text = error,
                                style = MaterialTheme.typography.bodySmall.copy(color = Color(0xFFFCA5A5)),
                                modifier = Modifier.padding(10.dp)
                            )
                        }
                    }

                    // Publish trims every text field, drops blank poll options, builds the
                    // complete post and validates it. Only then does it hand the post to
                    // onSavePost with a null Uri. The form is reset right after that call returns,
                    // without waiting for uiState to report the save.
                    Button(
                        onClick = {
                            val cleanTitle = title.value.trim()
                            val cleanDesc = description.value.trim()
                            val cleanImage = imageUrl.value.trim()
                            val cleanPollQ = pollQuestion.value.trim()
                            val cleanPollOpts = pollOptions.value
                                .map { it.trim() }
                                .filter { it.isNotBlank() }

                            val pollPayload = if (!includePoll.value) {
                                // A switched-off poll sends no poll, even if options were typed.
                                null
                            } else if (cleanPollOpts.size < 2) {
                                // With the toggle on but fewer than two non-blank options, the
                                // post has no poll and validation receives null. Whether that
                                // counts as an error is decided by validateCommunityPostDraft.
                                null
                            } else {
                                // Options are known by position after blanks are removed: options
                                // "Yes", "", "No" become 0 Yes and 1 No. Editing a poll therefore
                                // renumbers its options by their new positions.
                                cleanPollOpts
                            }

                            val creatorName = currentUser?.displayName?.takeIf { it.isNotBlank() }
                                ?: currentUser?.email?.takeIf { it.isNotBlank() }
                                ?: "Admin Team"

                            val base = editingPost.value
                            val postPayload = CommunityPostItem(
                                id = base?.id ?: "",
                                createdAt = base?.createdAt ?: System.currentTimeMillis(),
                                authorUid = base?.authorUid ?: currentUser?.uid.orEmpty(),
                                authorName = base?.authorName ?: creatorName,
                                authorAvatarUrl = base?.authorAvatarUrl.orEmpty(),
                                authorRole = base?.authorRole ?: UserRole.OWNER,
                                title = cleanTitle,
                                description = cleanDesc,
                                imageUrl = cleanImage,
                                tag = selectedTag.value,
                                pinned = pinned.value,
                                pollQuestion = if (pollPayload != null) cleanPollQ else "",
                                pollOptions = pollPayload.orEmpty()
                            )

                            val isEditMode = editingPost.value != null
                            val validation = StreamCommunityUtils.validateCommunityPostDraft(
                                isEditMode,
                                cleanTitle,
                                cleanDesc,
                                cleanImage,
                                pollPayload
                            )

                            if (validation != null) {
                                // The payload was built before this check. Edit mode keeps the original id and createdAt,
                                // while a new post gets an empty id and the current time. A
                                // non-null result from validateCommunityPostDraft is the message
                                // shown in the banner.
                                validationError.value = validation
                                // Leaves every field as typed so the user can correct it;
                                // onSavePost is not called and the form is not reset.
                                return@Button
                            }

                            validationError.value = null
                            onSavePost(postPayload, null)
                            resetForm()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .testTag("publish_community_post_button"),
                        enabled = !uiState.isSaving && !uiState.isUploadingPoster,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = amberAccent,
                            contentColor = oledBackground
                        )
                    ) {
                        // While isSaving is true a spinner replaces the label. The button is also
                        // disabled then, so a second publish cannot be sent until the flag clears.
                        if (uiState.isSaving) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = oledBackground,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Rounded.Save,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            // The label follows edit mode, like the composer heading.
                            Text(
                                text = if (editingPost.value != null) "Update Community Post" else "Publish Community Post",
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }

        // Feed header. It is a single list item, so the empty-state note sits inside it rather
        // than in the post items.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The count is sortedPosts.size, which always equals posts.size.
                Text(
                    text = "Active Community Feed (${sortedPosts.size})",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = textPrimary,
                        fontWeight = FontWeight.Bold
                    )
                )
                Text(
                    text = "Your avatar and name appear on every card. Use Edit or Delete on any post below. My-authored and admin posts sort above others.",
                    style = MaterialTheme.typography.bodySmall.copy(color = textMuted)
                )
                // sortedPosts is empty exactly when posts is.
                if (sortedPosts.isEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = oledBackground,
                        border = BorderStroke(1.dp, oledBorder)
                    ) {
                        Text(
                            text = "No active posts yet. Use the composer above to create your first community update.",
                            style = MaterialTheme.typography.bodySmall.copy(color = textMuted),
                            modifier = Modifier.padding(12.dp)
                        )
                    }
                }
            }
        }

        // Keys must be unique across posts: duplicate ids, including two posts with empty ids,
        // make LazyColumn throw. A card gets myAvatarUrl when its authorUid equals the user id (or
        // is empty with no user, when myAvatarUrl is empty anyway), or when a signed-in user's
        // full name matches its author name ignoring case; every other card gets an empty string.
        items(items = sortedPosts, key = { it.id }) { post: CommunityPostItem ->
            CommunityPostCard(
                post = post,
                currentUser = currentUser,
                userRole = uiState.userRole,
                currentAvatarUrlForAuthor = if (
                    post.authorUid == (currentUser?.uid ?: "") ||
                    (currentUser != null && post.authorName.equals(currentUser?.displayName, ignoreCase = true))
                ) myAvatarUrl else "",
                isAdminMode = true,
                onVote = { optionIndex ->
                    onVotePoll(post.id, optionIndex)
                },
                onEdit = { primeForEdit(post) },
                onDelete = { pendingDelete = post },
                onTogglePin = { onTogglePin(post) }
            )
        }
    }
}
