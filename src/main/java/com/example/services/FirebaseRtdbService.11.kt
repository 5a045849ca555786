/*
 * Builds support-chat messages and chat metadata as JSON and writes them through executeJson under
 * a support_chats path. Sending trims and caps each field, posts the message, then patches the
 * chat node with a preview and seen time. Unsending patches an existing message to blank its
 * content.
 */
package com.example.services

import com.example.models.UserRole
import org.json.JSONObject

class FirebaseRtdbService {

    /**
     * Returns the key read from the name field of the POST response, or an empty string when that
     * response does not parse; the metadata patch is sent only after the insert call returns.
     */
    suspend fun sendSupportChatMessage(
        chatId: String,
        text: String,
        imageUrl: String = "",
        replyToText: String = "",
        replyToSender: String = "",
        isFromAdmin: Boolean,
        senderName: String,
        senderRole: UserRole,
        senderAvatarUrl: String,
        userName: String,
        userEmail: String,
        userAvatarUrl: String,
        authToken: String? = null
    ): String {
        val safeId = requireSafeChatId(chatId)
        // After trimming, a 700-character message keeps only its first 600 characters.
        val cleanText = text.trim().take(600)
        
        val cleanImage = sanitizeSafeUrl(imageUrl)

        // Whitespace-only text with no image is rejected.
        if (cleanText.isEmpty() && cleanImage.isEmpty()) {
            throw IllegalArgumentException("Message or photo cannot be empty")
        }

        // One timestamp feeds createdAt, updatedAt and the seen time, so they match exactly.
        val now = System.currentTimeMillis()
        val safeSenderName = senderName.trim().ifBlank {
            if (isFromAdmin) "Northwind Media" else "Guest"
        }.take(60)
        
        val safeSenderAvatar = sanitizeSafeUrl(senderAvatarUrl)

        val msgPayload = JSONObject().apply {
            put("text", cleanText)
            if (cleanImage.isNotEmpty()) put("imageUrl", cleanImage)
            // Reply fields are written only for non-blank replyToText; replyToSender is then
            // stored even if empty.
            if (replyToText.isNotBlank()) {
                put("replyToText", replyToText.trim().take(180))
                put("replyToSender", replyToSender.trim().take(60))
            }
            put("isFromAdmin", isFromAdmin)
            put("senderName", safeSenderName)
            put("senderRole", senderRole.value)
            put("senderAvatarUrl", safeSenderAvatar)
            put("createdAt", now)
        }

        // Insert message
        val res = executeJson("support_chats/$safeId/messages", "POST", msgPayload.toString(), authToken)

        // Patch chat metadata
        val previewText = when {
            // Text "hi" with an image gives "📷 hi"; an image alone gives "📷 Photo".
            cleanText.isNotEmpty() && cleanImage.isNotEmpty() -> "📷 $cleanText"
            cleanImage.isNotEmpty() -> "📷 Photo"
            else -> cleanText
        }
        
        val metaPatch = JSONObject().apply {
            put("chatId", safeId)
            // An admin reply leaves the stored user name, email and avatar untouched.
            if (!isFromAdmin) {
                put("userName", userName.trim().ifBlank { "Guest User" }.take(60))
                put("userEmail", userEmail.trim().take(120))
                put("userAvatarUrl", sanitizeSafeUrl(userAvatarUrl))
            }
            put("lastMessageText", previewText.take(160))
            put("lastSenderIsAdmin", isFromAdmin)
            put("updatedAt", now)
            if (isFromAdmin) {
                put("adminLastSeenAt", now)
            } else {
                put("userLastSeenAt", now)
            }
        }
        executeJson("support_chats/$safeId", "PATCH", metaPatch.toString(), authToken)

        // Key of the new message node, or empty if the response cannot be parsed
        return try {
            JSONObject(res).optString("name", "")
        } catch (e: Throwable) {
            ""
        }
    }

    suspend fun unsendSupportChatMessage(
        chatId: String,
        messageId: String,
        unsentBy: String,
        authToken: String? = null
    ) {
        val safeId = requireSafeChatId(chatId)
        val safeMsgId = sanitizeNodeKey(messageId)
        // The message node stays in place with its text and image overwritten by empty strings.
        val patchPayload = JSONObject().apply {
            put("isUnsent", true)
            put("unsentBy", unsentBy.trim().take(60))
            put("text", "")
            put("imageUrl", "")
        }
        executeJson("support_chats/$safeId/messages/$safeMsgId", "PATCH", patchPayload.toString(), authToken)
    }

}
