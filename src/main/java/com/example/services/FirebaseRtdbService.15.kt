/*
 * Writes staff chat messages to a Firebase Realtime Database group and edits them later. Each call
 * builds a path from the group's messages path and a key-sanitized id, then sends one request
 * through executeJson with the optional auth token. Sending posts a new JSON message and returns
 * its generated key. Later calls use that key to mark the message unsent, set or remove one
 * reaction, or delete it. No state is kept between calls.
 */
package com.example.services

import com.example.models.UserRole
import org.json.JSONObject

object FirebaseRtdbService {

    // ==========================================
    // STAFF CHAT
    // ==========================================
    suspend fun sendStaffChatMessage(
        groupId: String = "main_staff_room",
        senderUid: String,
        senderName: String,
        senderRole: UserRole,
        senderAvatarUrl: String,
        text: String,
        imageUrl: String = "",
        replyToText: String = "",
        replyToSender: String = "",
        authToken: String? = null
    ): String {
        // Text is trimmed, then capped at 800 characters. A message needs either non-empty text or
        // an image URL that is still non-empty after sanitizeSafeUrl, so whitespace-only text with
        // no image is rejected.
        val cleanText = text.trim().take(800)
        val cleanImage = sanitizeSafeUrl(imageUrl)
        if (cleanText.isEmpty() && cleanImage.isEmpty()) {
            throw IllegalArgumentException("Message or photo cannot be empty")
        }
        val now = System.currentTimeMillis()
        val messageObj = JSONObject().apply {
            put("senderUid", sanitizeNodeKey(senderUid))
            // A blank name falls back to the role's label, and either one is capped at 60
            // characters.
            put("senderName", senderName.trim().ifBlank { senderRole.label }.take(60))
            put("senderRole", senderRole.value)
            put("senderAvatarUrl", sanitizeSafeUrl(senderAvatarUrl))
            put("text", cleanText)
            // imageUrl is left out, not stored empty, when there is no image.
            if (cleanImage.isNotEmpty()) put("imageUrl", cleanImage)
            // The two reply fields are written only when replyToText has content, and then
            // replyToSender is stored even if it is blank.
            if (replyToText.isNotBlank()) {
                put("replyToText", replyToText.trim().take(180))
                put("replyToSender", replyToSender.trim().take(60))
            }
            // createdAt comes from the sending device's clock in epoch milliseconds.
            put("createdAt", now)
        }
        val response = executeJson("${staffMessagesPath(groupId)}", "POST", messageObj.toString(), authToken)
        // The key of the new message, or "" if the response can't be read
        return try {
            JSONObject(response).optString("name", "")
        } catch (e: Throwable) {
            ""
        }
    }

    /** Marks a message as unsent and clears its text and image. */
    suspend fun unsendStaffChatMessage(
        groupId: String = "main_staff_room",
        messageId: String,
        unsentBy: String,
        authToken: String? = null
    ) {
        val safeId = sanitizeNodeKey(messageId)
        val patch = JSONObject().apply {
            put("isUnsent", true)
            put("unsentBy", unsentBy.trim().take(60))
            // Text and imageUrl are overwritten with empty strings rather than removed, and PATCH
            // leaves the message's other fields in place.
            put("text", "")
            put("imageUrl", "")
        }
        executeJson("${staffMessagesPath(groupId)}/$safeId", "PATCH", patch.toString(), authToken)
    }

    /** Sets the reaction emoji under reactorKey on a message, or removes it when the emoji is blank. */
    suspend fun reactToStaffChatMessage(
        groupId: String = "main_staff_room",
        messageId: String,
        reactorKey: String,
        emoji: String,
        authToken: String? = null
    ) {
        val safeMsgId = sanitizeNodeKey(messageId)
        val safeReactor = sanitizeNodeKey(reactorKey)
        val path = "${staffMessagesPath(groupId)}/$safeMsgId/reactions/$safeReactor"
        if (emoji.isBlank()) {
            executeJson(path, "DELETE", authToken = authToken)
        } else {
            // The emoji is trimmed, capped at 8 UTF-16 chars and quoted, so the body is a bare
            // JSON string value.
            executeJson(path, "PUT", JSONObject.quote(emoji.trim().take(8)), authToken)
        }
    }

    /**
     * Removes the whole message node, including its reactions child. unsendStaffChatMessage
     * instead keeps the node and marks it unsent.
     */
    suspend fun deleteStaffChatMessage(
        groupId: String = "main_staff_room",
        messageId: String,
        authToken: String? = null
    ) {
        val safeId = sanitizeNodeKey(messageId)
        executeJson("${staffMessagesPath(groupId)}/$safeId", "DELETE", authToken = authToken)
    }

}
