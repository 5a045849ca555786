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

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.models.CommunityPostItem
import com.example.models.UserRole
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledSurface
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.viewmodel.StreamUiState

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
