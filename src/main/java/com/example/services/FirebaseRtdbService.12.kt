/*
 * Writes support-chat state through executeJson calls on paths under support_chats, and turns a
 * raw thread JSON object into a SupportChatThread with time-sorted SupportChatMessage entries.
 * Each write passes the chat id through requireSafeChatId, and message and reactor keys through
 * sanitizeNodeKey, before building the path. Parsing runs from parseSupportChatThread into
 * addMessageObject for each message, which calls parseReactionsMap. Thread fields that are missing
 * or blank fall back to values taken from the sorted messages.
 */
package com.example.services

import com.example.models.SupportChatMessage
import com.example.models.SupportChatThread
import com.example.models.UserRole
import org.json.JSONArray
import org.json.JSONObject

// Support-chat members: setting and removing reactions, marking chats as seen, deleting threads,
// and parsing reaction maps and chat threads from JSON.
class FirebaseRtdbService {

    companion object {
        /**
         * Caps how many UTF-16 chars of a trimmed emoji are stored, so "👍" (two chars) fits at
         * most four times.
         */
        private const val REACTION_ALLOWED_CHARS = 8
    }

    // ── Support Chat REST helpers ─────────────────────────────────────────────

    // Sets a reaction on a support chat message; a blank emoji removes the reaction instead.
    suspend fun reactToSupportChatMessage(
        chatId: String,
        messageId: String,
        reactorKey: String,
        emoji: String,
        authToken: String?
    ) {
        val safeId = requireSafeChatId(chatId)
        val safeMsgId = sanitizeNodeKey(messageId)
        val safeReactor = sanitizeNodeKey(reactorKey)
        // Whitespace-only emoji counts as blank and removes the reactor's entry. Otherwise
        // JSONObject.quote turns the trimmed, truncated text into a JSON string literal, so the
        // node holds a plain string value.
        if (emoji.isBlank()) {
            // Remove reaction
            executeJson("support_chats/$safeId/messages/$safeMsgId/reactions/$safeReactor", "DELETE", authToken = authToken)
        } else {
            // Set reaction
            executeJson("support_chats/$safeId/messages/$safeMsgId/reactions/$safeReactor",
                "PUT", JSONObject.quote(emoji.trim().take(REACTION_ALLOWED_CHARS)), authToken)
        }
    }

    // Marks a support chat as seen by a user or admin.
    suspend fun markSupportChatSeen(
        chatId: String,
        isAdmin: Boolean,
        seenAt: Long,
        authToken: String? = null
    ) {
        val safeId = requireSafeChatId(chatId)
        val patch = JSONObject().apply {
            // Only the caller's own side is written, and PATCH leaves the other seen timestamp as
            // it is.
            if (isAdmin) put("adminLastSeenAt", seenAt) else put("userLastSeenAt", seenAt)
        }
        executeJson("support_chats/$safeId", "PATCH", patch.toString(), authToken)
    }

    // Deletes a support chat thread.
    suspend fun deleteSupportChatThread(chatId: String, authToken: String) {
        val safeId = requireSafeChatId(chatId)
        // DELETE on the thread path removes its whole subtree, messages and reactions included.
        executeJson("support_chats/$safeId", "DELETE", authToken = authToken)
    }

    // Reads the reaction map from Firebase JSON for a support chat message.
    private fun parseReactionsMap(raw: Any?): Map<String, String> {
        // Anything that is not a JSON object, such as null or an array, yields an empty map.
        val obj = (raw as? JSONObject) ?: return emptyMap()
        val result = mutableMapOf<String, String>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // optString also turns non-string values into text. Blank values are dropped, so a
            // reactor key holding "" does not count as a reaction.
            val v = obj.optString(k, "").trim()
            if (v.isNotEmpty()) result[k] = v
        }
        return result
    }

    // Converts a raw Firebase support-chat thread into the in-app model.
    private fun parseSupportChatThread(chatKey: String, obj: JSONObject): SupportChatThread {
        val messages = mutableListOf<SupportChatMessage>()
        val msgRoot = obj.opt("messages")
        // Messages may arrive as a keyed object or as a JSON array; the array index becomes the
        // message id. Entries that are not objects are skipped in both cases.
        when (msgRoot) {
            is JSONObject -> {
                val msgKeys = msgRoot.keys()
                while (msgKeys.hasNext()) {
                    val msgKey = msgKeys.next()
                    val m = msgRoot.optJSONObject(msgKey) ?: continue
                    addMessageObject(messages, msgKey, m)
                }
            }
            is JSONArray -> {
                for (i in 0 until msgRoot.length()) {
                    val m = msgRoot.optJSONObject(i) ?: continue
                    addMessageObject(messages, i.toString(), m)
                }
            }
            else -> Unit
        }
        val sorted = messages.sortedBy { it.createdAt }
        val last = sorted.lastOrNull()
        // A stored createdAt of 0 or less falls back to the earliest message time, then to 0 when
        // there are no messages. updatedAt likewise falls back to the latest message time, then to
        // createdAt.
        val createdAt = parseTimestamp(obj, "createdAt").takeIf { it > 0L } ?: sorted.firstOrNull()?.createdAt ?: 0L
        val updatedAt = parseTimestamp(obj, "updatedAt").takeIf { it > 0L } ?: (last?.createdAt ?: createdAt)
        // The first non-admin message supplies the default user name when the thread has none.
        val firstUser = sorted.firstOrNull { !it.isFromAdmin }
        return SupportChatThread(
            chatId = obj.optString("chatId", chatKey).ifBlank { chatKey },
            userName = obj.optString("userName", firstUser?.senderName ?: "Guest User").ifBlank { firstUser?.senderName ?: "Guest User" },
            userEmail = obj.optString("userEmail", "").trim(),
            userAvatarUrl = sanitizeSafeUrl(obj.optString("userAvatarUrl", "")),
            lastMessageText = obj.optString(
                "lastMessageText",
                when {
                    last == null -> ""
                    last.isUnsent -> "Message unsent"
                    last.text.isNotBlank() -> last.text
                    last.imageUrl.isNotBlank() -> "📷 Photo"
                    else -> ""
                }
            ).ifBlank {
                when {
                    last == null -> ""
                    last.isUnsent -> "Message unsent"
                    last.text.isNotBlank() -> last.text
                    last.imageUrl.isNotBlank() -> "📷 Photo"
                    else -> ""
                }
            },
            lastSenderIsAdmin = if (obj.has("lastSenderIsAdmin")) {
                // An explicit field wins over the last message's flag. The fallback applies only
                // when the stored value cannot be read as a boolean.
                obj.optBoolean("lastSenderIsAdmin", last?.isFromAdmin ?: false)
            } else {
                last?.isFromAdmin ?: false
            },
            createdAt = createdAt,
            updatedAt = updatedAt,
            userLastSeenAt = parseTimestamp(obj, "userLastSeenAt"),
            adminLastSeenAt = parseTimestamp(obj, "adminLastSeenAt"),
            messages = sorted
        )
    }

    private fun addMessageObject(messages: MutableList<SupportChatMessage>, msgKey: String, m: JSONObject) {
        val isUnsent = m.optBoolean("isUnsent", false)
        val text = m.optString("text", "").trim()
        val imageUrl = sanitizeSafeUrl(m.optString("imageUrl", ""))
        // Messages with no text and no image are dropped unless unsent. Unsent ones are kept but
        // their text and image are cleared.
        if (!isUnsent && text.isEmpty() && imageUrl.isEmpty()) return
        val isFromAdmin = m.optBoolean("isFromAdmin", false)
        messages.add(
            SupportChatMessage(
                id = msgKey,
                text = if (isUnsent) "" else text,
                imageUrl = if (isUnsent) "" else imageUrl,
                isFromAdmin = isFromAdmin,
                senderName = m.optString("senderName", if (isFromAdmin) "Sample Stream" else "Guest User").ifBlank {
                    if (isFromAdmin) "Sample Stream" else "Guest User"
                },
                senderRole = if (isFromAdmin) {
                    // Admin messages never carry USER: a missing role defaults to "owner", and a
                    // USER result is replaced with OWNER.
                    UserRole.fromRaw(m.optString("senderRole", "owner")).let {
                        if (it == UserRole.USER) UserRole.OWNER else it
                    }
                } else {
                    UserRole.USER
                },
                senderAvatarUrl = sanitizeSafeUrl(m.optString("senderAvatarUrl", "")),
                createdAt = parseTimestamp(m, "createdAt"),
                isUnsent = isUnsent,
                unsentBy = m.optString("unsentBy", "").trim(),
                replyToText = m.optString("replyToText", "").trim(),
                replyToSender = m.optString("replyToSender", "").trim(),
                reactions = parseReactionsMap(m.opt("reactions"))
            )
        )
    }
}
