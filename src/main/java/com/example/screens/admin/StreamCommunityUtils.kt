/*
 * Checks a community post draft before it is saved, and readies a picked photo for the upload.
 */
package com.example.screens.admin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.example.services.VideoSourceParser
import java.io.File

object StreamCommunityUtils {
    /**
     * Returns the message to show, or null when the draft may be saved: it needs a title, a
     * description, an image or a poll of two options, and an image URL must be http(s).
     */
    fun validateCommunityPostDraft(
        isEditMode: Boolean,
        title: String,
        description: String,
        imageUrl: String,
        pollOptions: List<String>?
    ): String? = when {
        title.isBlank() && description.isBlank() && imageUrl.isBlank() && (pollOptions?.size ?: 0) < 2 ->
            "Add at least a title, description, photo, or a poll to ${if (isEditMode) "update" else "publish"}."
        imageUrl.isNotBlank() && !VideoSourceParser.isSafeHttpUrl(imageUrl) -> "Image URL must start with http:// or https://"
        else -> null
    }
}

/**
 * Writes the picked image again as a JPEG of at most 1600 px on its longer side into the cache,
 * so a large photo uploads small; null when the image cannot be read.
 */
fun prepareCommunityImageForUpload(context: Context, uri: Uri): Uri? = runCatching {
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: return null
    val scale = minOf(1f, 1600f / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) {
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    } else {
        bitmap
    }
    val file = File(context.cacheDir, "community_upload_${System.currentTimeMillis()}.jpg")
    file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    Uri.fromFile(file)
}.getOrNull()
