/*
 * Holds the state-handling helpers for an admin form that creates and edits community posts. All
 * form state lives in Compose MutableState holders that the caller owns and passes in, so these
 * functions only read or write those holders. Image selection from the picker or the camera goes
 * through the caller's onUploadImage callback, which hands back a string that becomes the image
 * URL. resetForm and startEditing each overwrite every field together, so the form never mixes
 * values from two posts.
 */
package com.example.screens.admin

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.models.CommunityPostItem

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
    onUploadImage: (android.content.Context, Uri, (String) -> Unit) -> Unit,
    context: android.content.Context,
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
    onUploadImage: (android.content.Context, Uri, (String) -> Unit) -> Unit,
    context: android.content.Context,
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
