/*
 * Reads and writes signup tickets and support chats stored as JSON under "signup_requests/<code>"
 * and "support_chats/<id>", sending every request through executeJson with an optional auth token.
 * Each path key is validated or cleaned before it is put into a path. Writes send PATCH bodies
 * that name only the fields being changed. Reads turn raw JSON into models: parseSignupTicket uses
 * addSignupMessage to build a ticket with time-sorted messages, and support threads go through
 * parseSupportChatThread.
 */
package com.example.services

import com.example.models.SignupChatMessage
import com.example.models.SignupRequestStatus
import com.example.models.SignupRequestTicket
import com.example.models.SupportChatThread
import com.example.models.UserRole
import org.json.JSONArray
import org.json.JSONObject

class FirebaseRtdbService {

    /**
     * Stores the uid on the ticket and sets updatedAt to now. The code is checked before the uid
     * is cleaned, so a bad code fails before any request is sent.
     */
    suspend fun linkApprovedUidToSignupTicket(
        code: String,
        uid: String,
        authToken: String?
    ) {
        val safeCode = requireSafeCodeKey(code)
        val safeUid = sanitizeNodeKey(uid)
        val patch = JSONObject().apply {
            put("approvedUid", safeUid)
            put("updatedAt", System.currentTimeMillis())
        }
        executeJson(
            path = "signup_requests/$safeCode",
            method = "PATCH",
            body = patch.toString(),
            authToken = authToken
        )
    }

    suspend fun markSignupChatSeen(
        code: String,
        isAdmin: Boolean,
        seenAt: Long,
        authToken: String? = null
    ) {
        val safeCode = requireSafeCodeKey(code)
        val patch = JSONObject().apply {
            // Each side writes its own field, so an admin marking the chat seen does not overwrite
            // the user's marker, and the reverse.
            put(if (isAdmin) "adminLastSeenAt" else "userLastSeenAt", seenAt)
        }
        executeJson("signup_requests/$safeCode", "PATCH", patch.toString(), authToken)
    }

    suspend fun deleteSignupTicket(code: String, authToken: String?) {
        val safeCode = requireSafeCodeKey(code)
        executeJson("signup_requests/$safeCode", "DELETE", null, authToken)
    }

    private fun parseSignupTicket(code: String, obj: JSONObject): SignupRequestTicket {
        val messages = mutableListOf<SignupChatMessage>()
        // Messages may be an object keyed by message id or an array. For an array, the index
        // becomes the id, so the third entry gets id "2". Any other type yields no messages.
        val raw = obj.opt("messages")
        when (raw) {
            is JSONObject -> {
                val keys = raw.keys()
                while (keys.hasNext()) {
                    val mId = keys.next()
                    val m = raw.optJSONObject(mId) ?: continue
                    messages.addSignupMessage(mId, m)
                }
            }
            is JSONArray -> {
                for (i in 0 until raw.length()) {
                    raw.optJSONObject(i)?.let { m -> messages.addSignupMessage(i.toString(), m) }
                }
            }
        }
        val createdAt = parseTimestamp(obj, "createdAt")
        // An updatedAt that is missing or not positive falls back to createdAt. For example,
        // updatedAt 0 with createdAt 1700 gives 1700.
        val updatedAt = parseTimestamp(obj, "updatedAt").takeIf { it > 0 } ?: createdAt
        // The stored code is used when it is not blank after trimming; otherwise the path key is
        // used. The username is always "Unknown" here.
        return SignupRequestTicket(
            code = obj.optString("code", code).trim().ifBlank { code },
            username = "Unknown",
            status = SignupRequestStatus.fromRaw(obj.optString("status", "pending")),
            approvedUid = obj.optString("approvedUid", "").trim(),
            createdAt = createdAt,
            updatedAt = updatedAt,
            userLastSeenAt = parseTimestamp(obj, "userLastSeenAt"),
            adminLastSeenAt = parseTimestamp(obj, "adminLastSeenAt"),
            messages = messages.sortedBy { it.createdAt }
        )
    }

    private fun MutableList<SignupChatMessage>.addSignupMessage(
        mId: String,
        m: JSONObject
    ) {
        val text = m.optString("text", "").trim()
        // Messages that are empty or whitespace-only are dropped.
        if (text.isEmpty()) return
        val isFromAdmin = m.optBoolean("isFromAdmin", false)
        // Admin messages never carry the plain user role.
        val role = if (isFromAdmin) {
            // A missing senderRole parses as "owner". An admin message marked "user" becomes
            // OWNER.
            UserRole.fromRaw(m.optString("senderRole", "owner")).takeIf { it != UserRole.USER }
                ?: UserRole.OWNER
        } else {
            UserRole.USER
        }
        val senderName = if (isFromAdmin) {
            m.optString("senderName", "Yellow Flix").ifBlank { "Yellow Flix" }
        } else "Unknown"
        // Only admin avatars are kept, after passing through sanitizeSafeUrl. User messages get an
        // empty avatar.
        val avatar = if (isFromAdmin) sanitizeSafeUrl(m.optString("senderAvatarUrl", "")) else ""
        add(
            SignupChatMessage(
                id = mId,
                text = text,
                isFromAdmin = isFromAdmin,
                senderName = senderName,
                senderRole = role,
                senderAvatarUrl = avatar,
                createdAt = parseTimestamp(m, "createdAt")
            )
        )
    }

    // Keeps only key-safe characters and requires 3 to 90 of them.
    private fun String.requireSafeChatId(): String {
        // For example, " ab#c " becomes "abc", which has length 3 and is accepted. "a!b" becomes
        // "ab" and throws IllegalArgumentException.
        val clean = trim().replace(Regex("[^a-zA-Z0-9_-]"), "")
        require(clean.length in 3..90) { "Invalid chat ID" }
        return clean
    }

    suspend fun fetchSupportChatThread(
        chatId: String,
        authToken: String? = null
    ): SupportChatThread? {
        val safeId = chatId.requireSafeChatId()
        val raw = executeJson("support_chats/$safeId", "GET", authToken = authToken).trim()
        // A missing node comes back blank or as the literal "null". JSON that cannot be parsed
        // also returns null instead of throwing.
        if (raw.isBlank() || raw == "null") return null
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        return parseSupportChatThread(safeId, obj)
    }

    suspend fun fetchAllSupportChatThreads(authToken: String? = null): List<SupportChatThread> {
        val raw = executeJson("support_chats", "GET", authToken = authToken)
        val result = mutableListOf<SupportChatThread>()
        forEachJsonEntry(raw) { key, value ->
            val obj = value as? JSONObject ?: return@forEachJsonEntry
            val thread = parseSupportChatThread(key, obj)
            // Threads with neither messages nor last-message text are skipped.
            if (thread.messages.isNotEmpty() || thread.lastMessageText.isNotBlank()) {
                result += thread
            }
        }
        // Newest updatedAt comes first. Ties are broken by id, descending, so the order is
        // deterministic.
        return result.sortedWith(compareByDescending<SupportChatThread> { it.updatedAt }.thenByDescending { it.id })
    }

}
