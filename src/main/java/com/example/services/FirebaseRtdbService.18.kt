/*
 * Reads and refreshes call sessions under the active_calls node: room keys are sanitized before
 * building paths, touchCallHeartbeat writes the current millisecond time, and fetchAllActiveCalls
 * keeps only calls whose heartbeat is recent.
 */
package com.example.services

import com.example.models.ActiveCallSession
import org.json.JSONObject

/**
 * Call-session functions: sending a heartbeat, fetching one active call, and listing
 * the fresh active calls.
 */
class FirebaseRtdbService {

suspend fun touchCallHeartbeat(roomId: String, authToken: String? = null) {
    val safeRoom = sanitizeNodeKey(roomId)
    val now = System.currentTimeMillis().toString()
    try {
        // Failures are swallowed, so a missed write only shows up later as a stale call.
        executeJson("active_calls/$safeRoom/lastHeartbeatAt", "PUT", now, authToken)
    } catch (_: Throwable) {
    }
}

suspend fun fetchActiveCallSession(roomId: String, authToken: String? = null): ActiveCallSession? {
    val safeRoom = sanitizeNodeKey(roomId)
    val raw = executeJson("active_calls/$safeRoom", "GET", authToken = authToken).trim()
    // An absent node reads back empty or as null, and both mean no session.
    if (raw.isEmpty() || raw == "null") return null
    val obj = try { JSONObject(raw) } catch (_: Throwable) { return null }
    return parseActiveCallSession(safeRoom, obj)
}

suspend fun fetchAllActiveCalls(authToken: String? = null): List<ActiveCallSession> {
    // A failed request becomes an empty list rather than an exception.
    val raw = runCatching { executeJson("active_calls", "GET", authToken = authToken) }.getOrDefault("")
    val out = mutableListOf<ActiveCallSession>()
    val now = System.currentTimeMillis()
    forEachJsonEntry(raw) { roomKey, value ->
        val obj = value as? JSONObject ?: return@forEachJsonEntry
        val session = parseActiveCallSession(roomKey, obj)
        // A heartbeat of zero or less falls back to startedAt; startedAt 1000 at now 30000 gives
        // age 29000, which is still fresh.
        val heartbeat = parseTimestamp(obj, "lastHeartbeatAt").takeIf { it > 0L }
            ?: session.startedAt
        // A call counts as fresh when its last heartbeat (or its start) is under 35 seconds old.
        val isFresh = heartbeat > 0L && now - heartbeat < 35000L
        if (session.isActive && session.participants.isNotEmpty() && isFresh) out.add(session)
    }
    return out.sortedByDescending { it.startedAt }
}

}
