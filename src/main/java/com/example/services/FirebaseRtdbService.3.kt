/*
 * Reads and writes movie requests under the "requests" path and seeds default tags, all through
 * one JSON request helper. Fetching turns each child object into a MovieRequestItem with fallbacks
 * for missing fields and sorts it newest first. Posting, patching and deleting build JSON bodies
 * from trimmed, length-capped text before sending. Tag seeding needs the currently loaded tags
 * passed in first.
 */
package com.example.services

import com.example.models.MovieRequestItem
import com.example.models.RequestStatus
import com.example.models.StreamDefaults
import com.example.models.TagItem
import org.json.JSONObject

class FirebaseRtdbService {
    suspend fun seedDefaultTags(
        existing: List<TagItem>,
        authToken: String?,
    ) {
        // Both sides are lowercased, so an existing "Drama" stops a default "drama"; repeats
        // inside the defaults are not filtered, because this set is never updated.
        val existingLabels = existing.map { it.name.lowercase() }.toSet()
        StreamDefaults.DEFAULT_TAGS.forEach { tag ->
            if (tag.lowercase() !in existingLabels) {
                addTag(tag, authToken)
            }
        }
    }

    suspend fun fetchRequests(): List<MovieRequestItem> {
        val raw = executeJson(path = "requests")
        val out = mutableListOf<MovieRequestItem>()
        forEachJsonEntry(raw) { key, value ->
            val obj = value as? JSONObject ?: return@forEachJsonEntry
            // ifBlank also catches a stored empty or whitespace name, which optString's default
            // would pass through.
            val name = obj.optString("name", "Guest").ifBlank { "Guest" }
            val request = obj.optString("message", "").trim()
            val status = RequestStatus.fromRaw(obj.optString("status", "pending"))
            val adminReply = obj.optString("adminReply", "").trim()
            val createdAt = parseTimestamp(obj, "createdAt")
            out += MovieRequestItem(
                id = key,
                name = name,
                message = request,
                status = status,
                adminReply = adminReply,
                createdAt = createdAt,
            )
        }
        // Descending order puts newest first, so createdAt 2000 comes before 1000.
        return out.sortedByDescending { it.createdAt }
    }

    suspend fun postRequest(name: String, message: String): String {
        // A whitespace-only name trims to empty and becomes "Anonymous Viewer".
        val cleanName = name.trim().take(60).ifBlank { "Anonymous Viewer" }
        val cleanMessage = message.trim().take(600)
        // require throws IllegalArgumentException, so an empty message never reaches the network.
        require(cleanMessage.isNotEmpty()) { "Please enter a movie title or message" }

        val payload = JSONObject().apply {
            put("name", cleanName)
            put("message", cleanMessage)
            put("status", RequestStatus.PENDING.value)
            put("adminReply", "")
            // The client clock sets createdAt, which fetchRequests later sorts on.
            put("createdAt", System.currentTimeMillis())
        }
        val postRaw = executeJson(
            path = "requests",
            method = "POST",
            body = payload.toString(),
        )
        val response = JSONObject(postRaw)
        // A Firebase REST push reply carries the generated child key under "name"; an empty string
        // is returned if it is absent.
        return response.optString("name", "")
    }

    suspend fun updateRequest(
        id: String,
        status: RequestStatus,
        adminReply: String,
        authToken: String? = null,
    ) {
        val safeId = sanitizeNodeKey(id)
        val payload = JSONObject().apply {
            put("status", status.value)
            // The reply is trimmed and capped at 600 characters, the same cap used for messages.
            put("adminReply", adminReply.trim().take(600))
        }
        executeJson(
            path = "requests/$safeId",
            method = "PATCH",
            body = payload.toString(),
            authToken = authToken,
        )
    }

    suspend fun deleteRequest(id: String, authToken: String? = null) {
        val safeId = sanitizeNodeKey(id)
        executeJson(
            path = "requests/$safeId",
            method = "DELETE",
            authToken = authToken,
        )
    }

    // Returns the trimmed URL if it is a safe http(s) URL, otherwise an empty string.
    private fun sanitizeSafeUrl(raw: String?): String {
        val value = raw?.trim().orEmpty()
        // Null and whitespace-only input return early, so the parser only sees non-empty text.
        if (value.isEmpty()) return ""
        return value.takeIf { VideoSourceParser.isSafeHttpUrl(it) } ?: ""
    }
}
