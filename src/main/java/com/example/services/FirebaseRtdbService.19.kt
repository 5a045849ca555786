/*
 * Removes a peer from a call stored under REST-style JSON paths, and turns stored call JSON into
 * session objects. leaveCallSession either deletes the room's whole call and signal nodes or only
 * this peer's entries. In the second case it re-reads the session and clears the room once no one
 * else is left. Every delete goes through a local helper that swallows errors.
 */
package com.example.services

import com.example.models.ActiveCallSession
import com.example.models.CallType
import com.example.models.UserRole
import org.json.JSONObject

// Members used here but declared elsewhere in this class:
//   private fun sanitizeNodeKey(key: String): String
//   suspend fun executeJson(path: String, method: String, body: String? = null, authToken: String?): String?
//   suspend fun fetchActiveCallSession(roomId: String, authToken: String?): ActiveCallSession?
//   private fun parseTimestamp(obj: JSONObject, key: String): Long
class FirebaseRtdbService {
    suspend fun leaveCallSession(
        roomId: String,
        peerId: String,
        endForEveryone: Boolean,
        authToken: String?
    ) {
        // Deletes a path with the caller's token; if that fails and a token was given, retries once without it.
        suspend fun deletePathWithFallback(path: String) {
            // runCatching only sees thrown exceptions, so a null result from executeJson counts as
            // success and is not retried; errors from either attempt never reach the caller.
            val primary = runCatching { executeJson(path, "DELETE", authToken = authToken) }
            if (primary.isFailure && !authToken.isNullOrBlank()) {
                runCatching { executeJson(path, "DELETE", authToken = null) }
            }
        }

        // Both ids are sanitized once, and the safe forms are used for every path and for the
        // participant-key comparison below.
        val safeRoomId = sanitizeNodeKey(roomId)
        val safePeerId = sanitizeNodeKey(peerId)
        if (endForEveryone) {
            deletePathWithFallback("active_calls/$safeRoomId")
            deletePathWithFallback("call_signals/$safeRoomId")
            return
        }

        deletePathWithFallback("active_calls/$safeRoomId/participants/$safePeerId")
        deletePathWithFallback("call_signals/$safeRoomId/peers/$safePeerId")
        deletePathWithFallback("call_signals/$safeRoomId/frames/$safePeerId")

        // If the fetch throws or finds no session, remaining is empty and the room is cleared.
        // With participants {a, b} and peer a leaving, remaining is {b}, so the room stays; a is
        // filtered out in case its earlier delete failed.
        val remaining = runCatching {
            fetchActiveCallSession(safeRoomId, authToken)?.participants
        }.getOrNull().orEmpty().filterKeys { it != safePeerId }
        if (remaining.isEmpty()) {
            deletePathWithFallback("active_calls/$safeRoomId")
            deletePathWithFallback("call_signals/$safeRoomId")
        }
    }
    private fun parseActiveCallSession(roomKey: String, obj: JSONObject): ActiveCallSession {
        val participants = linkedMapOf<String, String>()
        val participantsObj = obj.optJSONObject("participants")
        if (participantsObj != null) {
            val keys = participantsObj.keys()
            while (keys.hasNext()) {
                val participantId = keys.next()
                // Participants with a missing or blank name are skipped, and the linked map keeps
                // the JSON key order.
                val participantName = participantsObj.optString(participantId, "").trim()
                if (participantName.isNotEmpty()) {
                    participants[participantId] = participantName
                }
            }
        }

        // roomId falls back to roomKey when absent or blank; the other fields get fixed defaults.
        return ActiveCallSession(
            roomId = obj.optString("roomId", roomKey).ifBlank { roomKey },
            title = obj.optString("title", "Call").trim(),
            callType = CallType.fromRaw(obj.optString("callType", "audio")),
            isGroupCall = obj.optBoolean("isGroupCall", false),
            targetChatId = obj.optString("targetChatId", "").trim(),
            hostUid = obj.optString("hostUid", "").trim(),
            hostName = obj.optString("hostName", "Admin").trim(),
            hostRole = UserRole.fromRaw(obj.optString("hostRole", "owner")),
            status = obj.optString("status", "ended").trim(),
            startedAt = parseTimestamp(obj, "startedAt"),
            participants = participants
        )
    }
}
