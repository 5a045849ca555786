/*
 * Starts a call session for a room in the realtime database, or adds the caller to the session
 * already running there. It fetches the current session first; if that session is active, it
 * writes one participant entry and a heartbeat, then returns the fetched session extended locally.
 * Otherwise it clears the room's old call signals, writes a full new session node and returns a
 * matching object. Room and peer ids are sanitized once and reused in every path.
 */
package com.example.services

import com.example.models.ActiveCallSession
import com.example.models.CallType
import com.example.models.UserRole
import org.json.JSONObject

// This file shows part of the class FirebaseRtdbService. This part starts a call session or joins an existing one.
// Members used here and declared elsewhere in the class:
//   private fun sanitizeNodeKey(key: String): String
//   private suspend fun executeJson(path: String, method: String, body: String? = null, authToken: String): String
//   suspend fun fetchActiveCallSession(roomId: String, authToken: String): ActiveCallSession
class FirebaseRtdbService {

    suspend fun startOrJoinCallSession(
        roomId: String,
        title: String,
        callType: CallType,
        isGroupCall: Boolean,
        targetChatId: String,
        hostUid: String,
        hostName: String,
        hostRole: UserRole,
        peerId: String,
        peerLabel: String,
        authToken: String
    ): ActiveCallSession? {
        // These sanitized values become path segments under active_calls and call_signals, and the
        // participant key.
        val sanitizedRoomId = sanitizeNodeKey(roomId)
        val sanitizedParticipantUid = sanitizeNodeKey(peerId)
        val now = System.currentTimeMillis()

        // Any failure in fetching, not only a missing session, turns into null here, so it leads
        // to creating a new session.
        val existingSession = runCatching { fetchActiveCallSession(sanitizedRoomId, authToken) }
            .getOrNull()
            
        if (existingSession != null && existingSession.isActive) {
            // JSONObject.quote makes the label a JSON string, so "  Ana  " is sent as "Ana" in
            // quotes. This write is not wrapped, so its failure propagates to the caller.
            executeJson(
                path = "active_calls/$sanitizedRoomId/participants/$sanitizedParticipantUid",
                method = "PUT",
                body = JSONObject.quote(peerLabel.trim().take(60)),
                authToken = authToken
            )
            // Heartbeat refresh is best effort; its failure is swallowed and the join still
            // succeeds.
            runCatching {
                executeJson(
                    path = "active_calls/$sanitizedRoomId/lastHeartbeatAt",
                    method = "PUT",
                    body = now.toString(),
                    authToken = authToken
                )
            }
            // The participant is merged into the fetched copy without re-reading the node.
            return existingSession.copy(
                participants = existingSession.participants + (sanitizedParticipantUid to peerLabel)
            )
        }

        // No active session: clear stale call signals before creating a new one
        runCatching {
            // This runs only on the create path and ignores failure.
            executeJson(
                path = "call_signals/$sanitizedRoomId",
                method = "DELETE",
                authToken = authToken
            )
        }

        // startedAt and lastHeartbeatAt share the same timestamp.
        val sessionPayload = JSONObject()
        sessionPayload.put("roomId", sanitizedRoomId)
        sessionPayload.put("title", title.trim().take(80))
        sessionPayload.put("callType", callType.value)
        sessionPayload.put("isGroupCall", isGroupCall)
        sessionPayload.put("targetChatId", targetChatId.trim())
        sessionPayload.put("hostUid", hostUid.trim())
        sessionPayload.put("hostName", hostName.trim().take(60))
        sessionPayload.put("hostRole", hostRole.value)
        sessionPayload.put("status", "active")
        sessionPayload.put("startedAt", now)
        sessionPayload.put("lastHeartbeatAt", now)
        
        val participantsMap = JSONObject()
        participantsMap.put(sanitizedParticipantUid, peerLabel.trim().take(60))
        sessionPayload.put("participants", participantsMap)

        // PUT replaces the whole room node, overwriting any inactive session stored there.
        executeJson(
            path = "active_calls/$sanitizedRoomId",
            method = "PUT",
            body = sessionPayload.toString(),
            authToken = authToken
        )

        // The returned fields hold the inputs as given, while the stored ones were trimmed and
        // shortened.
        return ActiveCallSession(
            roomId = sanitizedRoomId,
            title = title,
            callType = callType,
            isGroupCall = isGroupCall,
            targetChatId = targetChatId,
            hostUid = hostUid,
            hostName = hostName,
            hostRole = hostRole,
            status = "active",
            startedAt = now,
            participants = mapOf(sanitizedParticipantUid to peerLabel)
        )
    }

}
