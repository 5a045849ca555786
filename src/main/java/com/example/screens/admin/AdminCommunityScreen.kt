/*
 * Renders the admin screen for writing, editing and deleting community posts. The composable keeps
 * every editor field as a remembered state holder and passes those holders, the image launchers
 * and the callbacks to adminCommunityListContent inside a lazy column. Images picked from the
 * gallery or taken with the camera go through onUploadImage, and only a non-null URL it returns is
 * written into imageUrl. Setting pendingDelete to a post shows a confirmation dialog after the
 * list: its confirm button gets onDeletePost, the target and the form holders, while cancel and
 * outside dismissal act on pendingDelete alone, and setting it back to null closes the dialog.
 */
package com.example.screens.admin

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.example.models.AuthUser
import com.example.models.CommunityPostItem
import com.example.models.StreamDefaults
import com.example.models.UserRole
import com.example.screens.CommunityPollCard
import com.example.screens.CommunityTagBadge
import com.example.services.VideoSourceParser
import com.example.ui.theme.OledSurfaceElevated
import com.example.ui.theme.SubtleMuted
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.amberAccent
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurface
import com.example.ui.theme.oledSurfaceElevated
import com.example.ui.theme.statusRed
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.viewmodel.StreamUiState
import com.example.widgets.StreamTextField
import com.example.widgets.TeamProfileAvatar
import com.example.widgets.YellowFlixDevAuthorHeader
import com.example.widgets.YellowFlixDevBadge
import java.io.File

/**
 * The upload and save callbacks answer through lambdas rather than return values: onUploadImage
 * calls back with the uploaded URL or null on failure, and onSavePost receives the post together
 * with a no-argument lambda.
 */
@Composable
fun AdminCommunityScreen(
    uiState: StreamUiState,
    isImgBbConfigured: Boolean,
    onUploadImage: (Context, Uri, (String?) -> Unit) -> Unit,
    onUploadMyAvatar: (Context, Uri) -> Unit,
    onRemoveMyAvatar: () -> Unit,
    onSavePost: (CommunityPostItem, () -> Unit) -> Unit,
    onDeletePost: (String) -> Unit
) {
    val context = LocalContext.current
    val currentUser = uiState.currentUser
    // Owners always post under a fixed studio name; everyone else uses their display name, and a
    // null or blank name falls back to the role's label, so a user whose display name is only
    // spaces shows uiState.userRole.label instead.
    val postingAsName = if (uiState.userRole == UserRole.OWNER) "Sample Studio" else (currentUser?.displayName ?: "").ifBlank { uiState.userRole.label }

    // Profile photo picker for the current user's avatar.
    val avatarPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) onUploadMyAvatar(context, uri)
    }

    // All form holders are created here with remember, so the same instances reach both the list
    // content and the delete dialog and keep their values across recompositions.
    val editingPost = remember { mutableStateOf<CommunityPostItem?>(null) }
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val imageUrl = remember { mutableStateOf("") }
    val selectedTag = remember { mutableStateOf("Update") }
    val pinned = remember { mutableStateOf(false) }
    val includePoll = remember { mutableStateOf(false) }
    val pollQuestion = remember { mutableStateOf("") }
    // The poll starts with two empty option strings rather than an empty list.
    val pollOptions = remember { mutableStateOf(listOf("", "")) }
    val validationError = remember { mutableStateOf<String?>(null) }
    // Tracks which post is awaiting delete confirmation; null = dialog closed.
    val pendingDelete = remember { mutableStateOf<CommunityPostItem?>(null) }

    // Gallery picker for the post image.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // The upload result arrives later through the callback, so the toast and the imageUrl
            // update happen only once onUploadImage responds.
            onUploadImage(context, uri) { url ->
                if (url != null) {
                    Toast.makeText(context, "Photo uploaded", Toast.LENGTH_SHORT).show()
                    // On failure imageUrl is left untouched, so any URL already in the field,
                    // typed or uploaded earlier, survives a failed upload.
                    imageUrl.value = url
                } else {
                    Toast.makeText(context, "Upload failed. Check your connection or try a URL.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // Camera capture for the post image.
    val pendingCameraUri = remember { mutableStateOf<Uri?>(null) }
    // TakePicture writes into the Uri given at launch, and this callback reads that Uri back from
    // pendingCameraUri, so the holder must be set before the camera starts.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // A successful capture with no pending Uri is silently dropped; a cancelled capture
            // (success false) never uploads.
            pendingCameraUri.value?.let { uri ->
                onUploadImage(context, uri) { url ->
                    if (url != null) {
                        Toast.makeText(context, "Photo captured and uploaded", Toast.LENGTH_SHORT).show()
                        imageUrl.value = url
                    } else {
                        Toast.makeText(context, "Upload failed. Check your connection or try a URL.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(oledBackground),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Arguments are passed by position, so their order must match the parameter order of
        // adminCommunityListContent exactly.
        adminCommunityListContent(
            uiState,
            editingPost,
            title,
            description,
            imageUrl,
            selectedTag,
            pinned,
            includePoll,
            pollQuestion,
            pollOptions,
            validationError,
            currentUser,
            postingAsName,
            onSavePost,
            avatarPickerLauncher,
            onRemoveMyAvatar,
            isImgBbConfigured,
            photoPickerLauncher,
            context,
            cameraLauncher,
            pendingCameraUri,
            pendingDelete
        )
    }

    // Confirmation dialog for destructive post deletion.
    pendingDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { deleteDialogTitle() },
            text = { confirmDeleteDialogText(target) },
            confirmButton = {
                confirmDeleteButton(
                    onDeletePost,
                    target,
                    editingPost,
                    title,
                    description,
                    imageUrl,
                    selectedTag,
                    pinned,
                    includePoll,
                    pollQuestion,
                    pollOptions,
                    validationError,
                    pendingDelete
                )
            },
            dismissButton = { cancelDeleteButton(pendingDelete) },
            containerColor = oledSurface,
            titleContentColor = textPrimary,
            textContentColor = textMuted
        )
    }
}

/**
 * The editor form first, then one card per post, pinned posts leading and the newest first
 * within each group. Saving runs the poll check and StreamCommunityUtils.validateCommunityPostDraft;
 * an edited post keeps its id, author, likes, comments and votes, and the form clears only when
 * the caller runs the completion of onSavePost.
 */
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.adminCommunityListContent(
    uiState: StreamUiState,
    editingPost: MutableState<CommunityPostItem?>,
    title: MutableState<String>,
    description: MutableState<String>,
    imageUrl: MutableState<String>,
    selectedTag: MutableState<String>,
    pinned: MutableState<Boolean>,
    includePoll: MutableState<Boolean>,
    pollQuestion: MutableState<String>,
    pollOptions: MutableState<List<String>>,
    validationError: MutableState<String?>,
    currentUser: AuthUser?,
    postingAsName: String,
    onSavePost: (CommunityPostItem, () -> Unit) -> Unit,
    avatarPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onRemoveMyAvatar: () -> Unit,
    isImgBbConfigured: Boolean,
    photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCameraUri: MutableState<Uri?>,
    pendingDelete: MutableState<CommunityPostItem?>,
) {
    val imageOnly = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
    val busy = uiState.isSaving || uiState.isUploadingPoster
    item {
        // The camera writes into a cache file shared through the FileProvider. CAMERA is declared
        // in the manifest, so the camera starts only once that permission is granted.
        val launchCamera = {
            val dir = File(context.cacheDir, "posters").apply { mkdirs() }
            val file = File(dir, "community_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            setPendingCameraUri(pendingCameraUri, uri)
            cameraLauncher.launch(uri)
        }
        val cameraPermissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted -> if (granted) launchCamera() }
        val editing = getEditingPost(editingPost)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = oledSurfaceElevated,
            border = BorderStroke(1.dp, oledBorder)
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = if (editing != null) "Edit Community Post" else "Create New Community Update",
                    style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.Bold)
                )
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    TeamProfileAvatar(currentUser?.avatarUrl.orEmpty(), uiState.userRole, 38, "Your community profile photo")
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Posting as", style = MaterialTheme.typography.labelSmall.copy(color = textMuted))
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                            Text(
                                text = postingAsName,
                                style = MaterialTheme.typography.titleSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f, fill = false)
                            )
                            YellowFlixDevBadge(userRole = uiState.userRole)
                        }
                    }
                    TextButton(onClick = { avatarPickerLauncher.launch(imageOnly) }, enabled = !busy) {
                        Text(if (currentUser?.avatarUrl.isNullOrBlank()) "Add PFP" else "Change", color = amberAccent)
                    }
                    if (!currentUser?.avatarUrl.isNullOrBlank()) {
                        TextButton(onClick = onRemoveMyAvatar, enabled = !uiState.isSaving) { Text("Remove") }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    StreamDefaults.COMMUNITY_POST_TAGS.forEach { tag ->
                        FilterChip(
                            selected = getSelectedTag(selectedTag) == tag,
                            onClick = { setSelectedTag(selectedTag, tag) },
                            label = { Text(tag) },
                            colors = FilterChipDefaults.filterChipColors(
                                labelColor = textMuted,
                                selectedContainerColor = amberAccent,
                                selectedLabelColor = oledBackground
                            )
                        )
                    }
                }
                StreamTextField(
                    value = getTitle(title),
                    onValueChange = { if (it.length <= 140) setTitle(title, it) },
                    label = "Post Title (optional)",
                    modifier = Modifier.testTag("community_title_input")
                )
                StreamTextField(
                    value = getDescription(description),
                    onValueChange = { if (it.length <= 2500) setDescription(description, it) },
                    label = "Description / Update Note (optional)",
                    modifier = Modifier.testTag("community_desc_input"),
                    singleLine = false,
                    minLines = 3,
                    maxLines = 7
                )
                EditorSwitchRow("Pin this update to the top", getPinned(pinned), "community_pin_toggle") { setPinned(pinned, it) }
                if (!isImgBbConfigured) {
                    Text("Photo upload is not configured; paste an image URL instead.", style = MaterialTheme.typography.labelSmall.copy(color = amberAccent))
                }
                if (getImageUrl(imageUrl).isNotBlank()) {
                    AsyncImage(
                        model = getImageUrl(imageUrl),
                        contentDescription = "Community post image preview",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(oledBackground)
                    )
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { photoPickerLauncher.launch(imageOnly) },
                        modifier = Modifier.weight(1f).testTag("community_upload_gallery_button"),
                        enabled = !uiState.isUploadingPoster
                    ) { Text("Upload from gallery", color = amberAccent) }
                    OutlinedButton(
                        onClick = {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                launchCamera()
                            } else {
                                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                            }
                        },
                        modifier = Modifier.weight(1f).testTag("community_upload_camera_button"),
                        enabled = !uiState.isUploadingPoster
                    ) { Text("Take photo", color = textPrimary) }
                }
                if (uiState.isUploadingPoster) {
                    LinearProgressIndicator(
                        progress = { uiState.uploadProgress.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                        color = amberAccent,
                        trackColor = oledBackground
                    )
                }
                StreamTextField(
                    value = getImageUrl(imageUrl),
                    onValueChange = { setImageUrl(imageUrl, it) },
                    label = "Image URL (auto-filled after upload or paste link)",
                    modifier = Modifier.testTag("community_image_url_input"),
                    placeholder = "https://i.ibb.co/..."
                )
                EditorSwitchRow("Add Community Poll", getIncludePoll(includePoll), "community_poll_toggle") { setIncludePoll(includePoll, it) }
                if (getIncludePoll(includePoll)) {
                    StreamTextField(
                        value = getPollQuestion(pollQuestion),
                        onValueChange = { if (it.length <= 180) setPollQuestion(pollQuestion, it) },
                        label = "Poll Question (optional)",
                        modifier = Modifier.testTag("community_poll_question_input")
                    )
                    val options = getPollOptions(pollOptions)
                    options.forEachIndexed { index, option ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            StreamTextField(
                                value = option,
                                onValueChange = { next ->
                                    if (next.length <= 120) setPollOptions(pollOptions, options.toMutableList().also { it[index] = next })
                                },
                                label = "Option ${index + 1}",
                                modifier = Modifier.weight(1f).testTag("community_poll_option_${index + 1}")
                            )
                            // Two options are the floor, so removal shows only above it.
                            if (options.size > 2) {
                                IconButton(onClick = { setPollOptions(pollOptions, options.filterIndexed { i, _ -> i != index }) }) {
                                    Icon(Icons.Rounded.Close, contentDescription = "Remove option ${index + 1}", tint = textMuted)
                                }
                            }
                        }
                    }
                    if (options.size < 6) {
                        TextButton(
                            onClick = { setPollOptions(pollOptions, options + "") },
                            modifier = Modifier.testTag("community_poll_add_option_button")
                        ) { Text("Add Option (${options.size}/6)", color = amberAccent) }
                    }
                }
                getValidationError(validationError)?.let { error ->
                    Text(error, style = MaterialTheme.typography.bodySmall.copy(color = statusRed))
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (editing != null) {
                        OutlinedButton(onClick = {
                            resetForm(editingPost, title, description, imageUrl, selectedTag, pinned, includePoll, pollQuestion, pollOptions, validationError)
                        }) { Text("Cancel edit", color = textMuted) }
                    }
                    Button(
                        onClick = {
                            val cleanImage = getImageUrl(imageUrl).trim()
                            val cleanOptions = if (getIncludePoll(includePoll)) {
                                getPollOptions(pollOptions).map { it.trim() }.filter { it.isNotEmpty() }
                            } else {
                                emptyList()
                            }
                            val error = if (getIncludePoll(includePoll) && cleanOptions.size < 2) {
                                "Add at least 2 poll options (or turn off Add Community Poll)."
                            } else {
                                StreamCommunityUtils.validateCommunityPostDraft(
                                    editing != null,
                                    getTitle(title).trim(),
                                    getDescription(description).trim(),
                                    cleanImage,
                                    cleanOptions.takeIf { it.isNotEmpty() }
                                )
                            }
                            setValidationError(validationError, error)
                            if (error == null) {
                                val base = editing ?: CommunityPostItem(
                                    authorUid = currentUser?.uid.orEmpty(),
                                    authorName = postingAsName,
                                    authorAvatarUrl = currentUser?.avatarUrl.orEmpty(),
                                    authorRole = uiState.userRole,
                                    createdAt = System.currentTimeMillis()
                                )
                                val post = base.copy(
                                    title = getTitle(title).trim(),
                                    description = getDescription(description).trim(),
                                    imageUrl = cleanImage,
                                    tag = getSelectedTag(selectedTag),
                                    pinned = getPinned(pinned),
                                    pollQuestion = if (cleanOptions.isEmpty()) "" else getPollQuestion(pollQuestion).trim(),
                                    pollOptions = cleanOptions
                                )
                                onSavePost(post) {
                                    resetForm(editingPost, title, description, imageUrl, selectedTag, pinned, includePoll, pollQuestion, pollOptions, validationError)
                                }
                            }
                        },
                        modifier = Modifier.weight(1f).testTag("publish_community_post_button"),
                        enabled = !busy,
                        colors = ButtonDefaults.buttonColors(containerColor = amberAccent, contentColor = oledBackground)
                    ) {
                        Text(if (editing != null) "Update Community Post" else "Publish Community Post", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
    val posts = uiState.communityPosts.sortedWith(
        compareByDescending<CommunityPostItem> { it.pinned }.thenByDescending { it.createdAt }
    )
    item {
        Text(
            text = "Community Posts (${posts.size})",
            style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.Bold)
        )
        if (posts.isEmpty()) {
            Text("No posts yet. Use the form above to publish the first update.", style = MaterialTheme.typography.bodySmall.copy(color = textMuted))
        }
    }
    items(posts, key = { it.id }) { post ->
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = oledSurface,
            border = BorderStroke(1.dp, oledBorder)
        ) {
            AdminPostContent(
                post,
                currentUser,
                editingPost,
                title,
                description,
                imageUrl,
                selectedTag,
                pinned,
                includePoll,
                pollQuestion,
                pollOptions,
                validationError,
                pendingDelete
            )
        }
    }
}

// A labelled switch row of the editor.
@Composable
private fun EditorSwitchRow(label: String, checked: Boolean, tag: String, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.testTag(tag),
            colors = SwitchDefaults.colors(checkedThumbColor = oledBackground, checkedTrackColor = amberAccent)
        )
    }
}

@Composable
private fun deleteDialogTitle() {
    Text("Delete community post?", fontWeight = FontWeight.Bold)
}

@Composable
private fun confirmDeleteDialogText(target: CommunityPostItem) {
    Text("Remove \"${target.title}\" from the public Community Updates feed?")
}

/**
 * Deletes the target by id, clears the form when that post was open in it, and closes the dialog.
 */
@Composable
private fun confirmDeleteButton(
    onDeletePost: (String) -> Unit,
    target: CommunityPostItem,
    editingPost: MutableState<CommunityPostItem?>,
    title: MutableState<String>,
    description: MutableState<String>,
    imageUrl: MutableState<String>,
    selectedTag: MutableState<String>,
    pinned: MutableState<Boolean>,
    includePoll: MutableState<Boolean>,
    pollQuestion: MutableState<String>,
    pollOptions: MutableState<List<String>>,
    validationError: MutableState<String?>,
    pendingDelete: MutableState<CommunityPostItem?>,
) {
    TextButton(
        onClick = {
            onDeletePost(target.id)
            if (getEditingPost(editingPost)?.id == target.id) {
                resetForm(editingPost, title, description, imageUrl, selectedTag, pinned, includePoll, pollQuestion, pollOptions, validationError)
            }
            setPendingDelete(pendingDelete, null)
        }
    ) {
        Text("Delete", color = statusRed, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun cancelDeleteButton(pendingDelete: MutableState<CommunityPostItem?>) {
    TextButton(onClick = { setPendingDelete(pendingDelete, null) }) {
        Text("Cancel", fontWeight = FontWeight.Bold)
    }
}

/*
 * Renders one community post as an admin card: an author header with tag badge and edit and delete
 * buttons, then an optional title, description, photo and poll preview. The composable keeps no
 * state of its own; it only writes into MutableState holders supplied by its caller. Edit copies
 * every field of the post into the shared form holders, and delete only records the post in
 * pendingDelete. Code that reads those holders decides what happens afterwards, so the caller must
 * pass the same instances its form and confirmation logic observe.
 */

/**
 * Every MutableState parameter here is only written, never read, so the card's appearance depends
 * solely on post and currentUser.
 */
@Composable
private fun AdminPostContent(
    post: CommunityPostItem,
    currentUser: AuthUser?,
    editingPost: MutableState<CommunityPostItem?>,
    title: MutableState<String>,
    description: MutableState<String>,
    imageUrl: MutableState<String>,
    selectedTag: MutableState<String>,
    pinned: MutableState<Boolean>,
    includePoll: MutableState<Boolean>,
    pollQuestion: MutableState<String>,
    pollOptions: MutableState<List<String>>,
    validationError: MutableState<String?>,
    pendingDelete: MutableState<CommunityPostItem?>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The weight of 1 gives the header all leftover width, so the badge and the two 34dp
            // buttons keep their size at the right edge.
            YellowFlixDevAuthorHeader(
                authorName = post.authorName,
                authorAvatarUrl = post.authorAvatarUrl,
                authorRole = post.authorRole,
                createdAt = post.createdAt,
                pinned = post.pinned,
                modifier = Modifier.weight(1f),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                CommunityTagBadge(tag = post.tag)
                Spacer(modifier = Modifier.width(4.dp))
                IconButton(
                    onClick = remember(post) {
                        {
                            // Marking editingPost and then filling each holder makes the form open
                            // prefilled with this post's values.
                            editingPost.value = post
                            title.value = post.title
                            description.value = post.description
                            imageUrl.value = post.imageUrl
                            selectedTag.value = post.tag
                            pinned.value = post.pinned
                            includePoll.value = post.hasPoll
                            // A post without a poll leaves the question empty rather than null.
                            pollQuestion.value = post.pollQuestion
                            // Options are copied only when the poll has at least two. Otherwise
                            // the form starts with two blank entries, so a poll whose options are
                            // just "Yes" opens as ["", ""].
                            pollOptions.value = if (post.pollOptions.size >= 2) {
                                post.pollOptions
                            } else {
                                listOf("", "")
                            }
                            // Clears any message left from an earlier edit, so a freshly opened
                            // form shows no error.
                            validationError.value = null
                        }
                    },
                    modifier = Modifier.size(34.dp),
                ) {
                    Icon(Icons.Outlined.Edit, contentDescription = "Edit post", tint = SubtleMuted)
                }
                IconButton(
                    onClick = remember(post) { { pendingDelete.value = post } },
                    modifier = Modifier.size(34.dp),
                ) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Delete post", tint = SubtleMuted)
                }
            }
        }

        // Blank titles are skipped entirely, and longer titles are cut to two lines with an
        // ellipsis.
        if (post.title.isNotBlank()) {
            Text(
                text = post.title,
                style = MaterialTheme.typography.titleMedium.copy(color = TextPrimary, fontWeight = FontWeight.Bold),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        if (post.description.isNotBlank()) {
            // When there is no title, the description leads the card, so it takes the primary text
            // colour instead of the muted one.
            Text(
                text = post.description,
                style = MaterialTheme.typography.bodySmall.copy(color = if (post.title.isBlank()) TextPrimary else TextMuted),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }

        if (post.imageUrl.isNotBlank()) {
            AsyncImage(
                model = post.imageUrl,
                contentDescription = post.title.ifBlank { "Community post photo" },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(OledSurfaceElevated),
                contentScale = ContentScale.Crop,
            )
        }

        // When no user is signed in, an empty uid is passed, and the unkeyed remember keeps one
        // no-op lambda across recompositions.
        if (post.hasPoll) {
            // Admin preview: the poll is shown read-only, so option taps do nothing
            CommunityPollCard(
                post,
                currentUser?.uid.orEmpty(),
                true,
                remember {
                    { _ -> }
                },
            )
        }
    }
}

/*
 * Holds the state-handling helpers for an admin form that creates and edits community posts. All
 * form state lives in Compose MutableState holders that the caller owns and passes in, so these
 * functions only read or write those holders. Image selection from the picker or the camera goes
 * through the caller's onUploadImage callback, which hands back a string that becomes the image
 * URL. resetForm and startEditing each overwrite every field together, so the form never mixes
 * values from two posts.
 */

/**
 * Each get/set pair below only reads or writes the holder's value. Writing a MutableState causes
 * the composables that read it to recompose.
 */
private fun getEditingPost(editingPost: MutableState<CommunityPostItem?>) = editingPost.value

private fun setEditingPost(editingPost: MutableState<CommunityPostItem?>, item: CommunityPostItem?) {
    editingPost.value = item
}

private fun getTitle(title: MutableState<String>) = title.value

private fun setTitle(title: MutableState<String>, s: String) {
    title.value = s
}

private fun setDescription(description: MutableState<String>, s: String) {
    description.value = s
}

private fun getDescription(description: MutableState<String>) = description.value

private fun getImageUrl(imageUrl: MutableState<String>) = imageUrl.value

private fun setImageUrl(imageUrl: MutableState<String>, s: String) {
    imageUrl.value = s
}

private fun getSelectedTag(selectedTag: MutableState<String>) = selectedTag.value

private fun setSelectedTag(selectedTag: MutableState<String>, s: String) {
    selectedTag.value = s
}

private fun getPinned(pinned: MutableState<Boolean>) = pinned.value

private fun setPinned(pinned: MutableState<Boolean>, value: Boolean) {
    pinned.value = value
}

private fun getIncludePoll(includePoll: MutableState<Boolean>) = includePoll.value

private fun setIncludePoll(includePoll: MutableState<Boolean>, value: Boolean) {
    includePoll.value = value
}

private fun getPollQuestion(pollQuestion: MutableState<String>) = pollQuestion.value

private fun setPollQuestion(pollQuestion: MutableState<String>, s: String) {
    pollQuestion.value = s
}

private fun getPollOptions(pollOptions: MutableState<List<String>>) = pollOptions.value

private fun setPollOptions(pollOptions: MutableState<List<String>>, list: List<String>) {
    pollOptions.value = list
}

private fun getValidationError(validationError: MutableState<String?>) = validationError.value

private fun setValidationError(validationError: MutableState<String?>, s: String?) {
    validationError.value = s
}

private fun getPendingDelete(pendingDelete: MutableState<CommunityPostItem?>) = pendingDelete.value

private fun setPendingDelete(pendingDelete: MutableState<CommunityPostItem?>, item: CommunityPostItem?) {
    pendingDelete.value = item
}

private fun onImagePicked(
    onUploadImage: (Context, Uri, (String) -> Unit) -> Unit,
    context: Context,
    imageUrl: MutableState<String>,
    uri: Uri?,
) {
    // A null uri means no image was chosen, so nothing is uploaded and the current image URL stays
    // as it is.
    if (uri != null) {
        // The image URL changes only when onUploadImage calls this lambda with a string.
        onUploadImage(context, uri) { setImageUrl(imageUrl, it) }
    }
}

private fun getPendingCameraUri(pendingCameraUri: MutableState<Uri?>) = pendingCameraUri.value

private fun setPendingCameraUri(pendingCameraUri: MutableState<Uri?>, uri: Uri?) {
    pendingCameraUri.value = uri
}

private fun onCameraResult(
    onUploadImage: (Context, Uri, (String) -> Unit) -> Unit,
    context: Context,
    pendingCameraUri: MutableState<Uri?>,
    imageUrl: MutableState<String>,
    success: Boolean,
) {
    // The capture target uri must be stored in pendingCameraUri before the camera is launched. If
    // it is still null here, nothing is uploaded.
    val uri = getPendingCameraUri(pendingCameraUri)
    // A failed capture (success false) keeps the previous image URL.
    if (success && uri != null) {
        onUploadImage(context, uri) { setImageUrl(imageUrl, it) }
    }
}

/**
 * Clears every field back to its blank defaults and sets editingPost to null.
 */
private fun resetForm(
    editingPost: MutableState<CommunityPostItem?>,
    title: MutableState<String>,
    description: MutableState<String>,
    imageUrl: MutableState<String>,
    selectedTag: MutableState<String>,
    pinned: MutableState<Boolean>,
    includePoll: MutableState<Boolean>,
    pollQuestion: MutableState<String>,
    pollOptions: MutableState<List<String>>,
    validationError: MutableState<String?>,
) {
    setEditingPost(editingPost, null)
    setTitle(title, "")
    setDescription(description, "")
    setImageUrl(imageUrl, "")
    // "Update" is the default tag. startEditing falls back to the same value for a blank tag.
    setSelectedTag(selectedTag, "Update")
    setPinned(pinned, false)
    setIncludePoll(includePoll, false)
    setPollQuestion(pollQuestion, "")
    // The poll starts with two empty option slots.
    setPollOptions(pollOptions, listOf("", ""))
    setValidationError(validationError, null)
}

private fun startEditing(
    editingPost: MutableState<CommunityPostItem?>,
    title: MutableState<String>,
    description: MutableState<String>,
    imageUrl: MutableState<String>,
    selectedTag: MutableState<String>,
    pinned: MutableState<Boolean>,
    includePoll: MutableState<Boolean>,
    pollQuestion: MutableState<String>,
    pollOptions: MutableState<List<String>>,
    validationError: MutableState<String?>,
    post: CommunityPostItem,
) {
    setEditingPost(editingPost, post)
    setTitle(title, post.title)
    setDescription(description, post.description)
    setImageUrl(imageUrl, post.imageUrl)
    // A tag of "" or "  " becomes "Update", so the selected tag always has a value.
    setSelectedTag(selectedTag, post.tag.ifBlank { "Update" })
    setPinned(pinned, post.pinned)
    setIncludePoll(includePoll, post.hasPoll)
    setPollQuestion(pollQuestion, post.pollQuestion)
    // Saved options with fewer than two entries are replaced by two empty slots. For example,
    // ["Yes"] becomes ["", ""], while ["A", "B", "C"] is kept unchanged.
    setPollOptions(pollOptions, post.pollOptions.takeIf { it.size >= 2 } ?: listOf("", ""))
    // Clears any validation error left over from earlier input so it does not show against the
    // loaded post.
    setValidationError(validationError, null)
}

/*
 * Holds the form state for creating or editing a community post, checks it and hands the finished
 * post to the caller, which stores, uploads and deletes. Edits flow into the remembered fields,
 * and saveCommunityPost trims them, checks them and builds a CommunityPostItem for onSavePost. A
 * camera capture writes to a cache file exposed through FileProvider, and a successful result goes
 * to onImageUpload, whose callback fills imageUrl. Deletion sets pendingDelete, which shows a
 * confirmation dialog.
 */

// Its parameters erase to the same JVM types as the overload above, so it takes its own JVM name.
@JvmName("AdminCommunityScreenWithLogin")
@Composable
fun AdminCommunityScreen(
    uiState: StreamUiState,
    loggedIn: Boolean,
    onLogin: (String, String, String) -> Unit,
    onSavePost: (CommunityPostItem, () -> Unit) -> Unit,
    onLogout: () -> Unit,
    onImageUpload: (Uri, (String) -> Unit) -> Unit,
    onDeletePost: (String) -> Unit,
) {
    val context = LocalContext.current
    val currentUser: AuthUser? = uiState.currentUser
    // Blank when there is no user or the display name is null.
    val postingAsName = currentUser?.displayName.orEmpty()

    // A non-null editingPost means edit mode: its id, author fields, createdAt and pollVotes are
    // carried into the saved post.
    var editingPost by remember { mutableStateOf<CommunityPostItem?>(null) }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var imageUrl by remember { mutableStateOf("") }
    var selectedTag by remember { mutableStateOf("") }
    var pinned by remember { mutableStateOf(false) }
    var includePoll by remember { mutableStateOf(false) }
    var pollQuestion by remember { mutableStateOf("") }
    var pollOptions by remember { mutableStateOf<List<String>>(emptyList()) }
    var validationError by remember { mutableStateOf<String?>(null) }
    var pendingDelete by remember { mutableStateOf<CommunityPostItem?>(null) }
    // Keeps the output Uri between launch and result, because the TakePicture callback reports
    // only a Boolean.
    var pendingCameraUri by remember { mutableStateOf<Uri?>(null) }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = pendingCameraUri
        // Uploads only when a photo was written; imageUrl changes later, when the upload callback
        // fires.
        if (success && uri != null) {
            onImageUpload(uri) { uploadedUrl -> imageUrl = uploadedUrl }
        }
    }

    // Returns to create mode and clears every field and the error; runs after a completed save and
    // when the post being edited is deleted.
    fun resetForm() {
        editingPost = null
        title = ""
        description = ""
        imageUrl = ""
        selectedTag = ""
        pinned = false
        includePoll = false
        pollQuestion = ""
        pollOptions = emptyList()
        validationError = null
    }

    fun selectTag(tag: String) {
        selectedTag = tag
    }

    fun launchCameraCapture() {
        // Each capture gets its own timestamped file in the cache "posters" folder. The authority
        // must match a FileProvider declared as packageName plus ".fileprovider", or getUriForFile
        // throws.
        val outputDir = File(context.cacheDir, "posters")
        outputDir.mkdirs()
        val file = File(outputDir, "community_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        pendingCameraUri = uri
        cameraLauncher.launch(uri)
    }

    fun saveCommunityPost() {
        val cleanTitle = title.trim()
        val cleanDesc = description.trim()
        val cleanImage = imageUrl.trim()
        // Options count only when includePoll is on; they are trimmed and blanks dropped, so
        // ["Yes", " ", " No "] becomes ["Yes", "No"]. With the poll off the list is empty.
        val cleanPollOptions = pollOptions
            .takeIf { includePoll }
            ?.mapNotNull { it.trim().takeIf(String::isNotEmpty) }
            .orEmpty()

        // The checks run in order (poll size, some content, image URL), and the first failure sets
        // its message and stops the save.
        if (includePoll && cleanPollOptions.size < 2) {
            validationError = "Add at least 2 poll options (or turn off Add Community Poll)."
            return
        }

        // With the poll off cleanPollOptions is empty, so a title, description or image is
        // required.
        if (cleanTitle.isEmpty() && cleanDesc.isEmpty() && cleanImage.isEmpty() && cleanPollOptions.size < 2) {
            validationError = "Add at least a title, description, photo, or a poll to publish."
            return
        }

        // An image URL is kept only if VideoSourceParser.isSafeHttpUrl accepts it; an empty one
        // skips this check.
        if (cleanImage.isNotEmpty() && !VideoSourceParser.isSafeHttpUrl(cleanImage)) {
            validationError = "Image URL must start with http:// or https://"
            return
        }

        // A new post gets an empty id and the current time. The avatar and role fall back to the
        // current user only when no post is being edited, so a blank stored avatar is kept.
        validationError = null
        // When editing, the original author details are kept unless they are blank.
        val postToSave = CommunityPostItem(
            id = editingPost?.id.orEmpty(),
            title = cleanTitle,
            description = cleanDesc,
            imageUrl = cleanImage,
            tag = selectedTag,
            authorUid = editingPost?.authorUid?.ifBlank { currentUser?.uid.orEmpty() } ?: currentUser?.uid.orEmpty(),
            authorName = editingPost?.authorName?.ifBlank { postingAsName } ?: postingAsName,
            authorAvatarUrl = editingPost?.authorAvatarUrl ?: currentUser?.avatarUrl.orEmpty(),
            authorRole = editingPost?.authorRole ?: uiState.userRole,
            pinned = pinned,
            createdAt = editingPost?.createdAt ?: System.currentTimeMillis(),
            pollQuestion = if (includePoll) pollQuestion.trim() else "",
            pollOptions = cleanPollOptions,
            pollVotes = editingPost?.pollVotes.orEmpty(),
        )

        // The form resets only when the caller runs the completion, so it keeps its contents until
        // then.
        onSavePost(postToSave) {
            resetForm()
        }
    }

    // Confirming deletes by id and leaves edit mode if that post was open; dismissing or
    // cancelling only clears pendingDelete.
    pendingDelete?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete community post?", fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "Remove \"${target.title}\" from the public Community Updates feed?",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDeletePost(target.id)
                        if (editingPost?.id == target.id) resetForm()
                        pendingDelete = null
                    },
                ) {
                    Text("Delete", color = Color(0xFFE50914), fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {
                    Text("Cancel", fontWeight = FontWeight.Bold)
                }
            },
            containerColor = Color(0xFF1A1E2A),
            titleContentColor = Color.White,
        )
    }

}
