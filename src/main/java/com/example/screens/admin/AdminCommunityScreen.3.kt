/*
 * Holds the form state for creating or editing a community post, checks it and hands the finished
 * post to the caller, which stores, uploads and deletes. Edits flow into the remembered fields,
 * and saveCommunityPost trims them, checks them and builds a CommunityPostItem for onSavePost. A
 * camera capture writes to a cache file exposed through FileProvider, and a successful result goes
 * to onImageUpload, whose callback fills imageUrl. Deletion sets pendingDelete, which shows a
 * confirmation dialog.
 */
package com.example.screens.admin

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.FileProvider
import com.example.models.AuthUser
import com.example.models.CommunityPostItem
import com.example.services.VideoSourceParser
import com.example.viewmodel.StreamUiState
import java.io.File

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
