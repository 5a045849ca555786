/*
 * Keeps per-user summaries of direct team chats under team_dm_meta/<uid>/<roomId> in the Realtime
 * Database. Writing stores two mirrored records, one under each participant. Reading lists the
 * caller's own records, newest first. Both directions clean the uid and room keys before building
 * paths, and they stop early when a cleaned key is blank.
 */
package com.example.services

import com.example.models.TeamDirectSummary
import com.example.models.UserRole
import org.json.JSONObject

class FirebaseRtdbService {
    /**
     * Entries whose value is not a JSON object are skipped. Missing string fields become empty,
     * and a missing role falls back to "staff". Sorting on updatedAt puts a record stamped 300
     * ahead of one stamped 100.
     */
    suspend fun fetchTeamDirectSummaries(myUid: String, authToken: String? = null): List<TeamDirectSummary> {
        val uid = sanitizeNodeKey(myUid)
        if (uid.isBlank()) return emptyList()
        val raw = executeJson(
            path = "team_dm_meta/$uid",
            method = "GET",
            authToken = authToken
        )
        return buildList {
            forEachJsonEntry(raw) { roomId, any ->
                val json = any as? JSONObject ?: return@forEachJsonEntry
                // Plain users are never shown as the sender role of a team summary
                val senderRole = UserRole.fromRaw(json.optString("lastSenderRole", "staff")).let { if (it == UserRole.USER) UserRole.STAFF else it }
                add(
                    TeamDirectSummary(
                        roomId = roomId,
                        partnerUid = json.optString("partnerUid", "").trim(),
                        partnerName = json.optString("partnerName", "").trim(),
                        lastMessageText = json.optString("lastMessageText", "").trim(),
                        lastSenderUid = json.optString("lastSenderUid", "").trim(),
                        lastSenderName = json.optString("lastSenderName", "").trim(),
                        lastSenderRole = senderRole,
                        updatedAt = parseTimestamp(json, "updatedAt")
                    )
                )
            }
        }.sortedByDescending { it.updatedAt }
    }

    /**
     * Names are trimmed and then cut to 60 characters, and the message text to 180. A
     * 200-character message is therefore stored as its first 180 characters.
     */
    suspend fun updateTeamDirectSummary(
        roomId: String,
        senderUid: String,
        senderName: String,
        senderRole: UserRole,
        recipientUid: String,
        recipientName: String,
        lastMessageText: String,
        updatedAt: Long,
        authToken: String? = null
    ) {
        val cleanRoom = sanitizeNodeKey(roomId)
        val cleanSender = sanitizeNodeKey(senderUid)
        val cleanRecipient = sanitizeNodeKey(recipientUid)
        // A blank cleaned key would produce a path that points at the wrong level of the tree, so
        // nothing is written.
        if (cleanRoom.isBlank() || cleanSender.isBlank() || cleanRecipient.isBlank()) return

        val senderMeta = JSONObject().apply {
            put("partnerUid", cleanRecipient)
            put("partnerName", recipientName.trim().take(60))
            put("lastMessageText", lastMessageText.trim().take(180))
            put("lastSenderUid", cleanSender)
            put("lastSenderName", senderName.trim().take(60))
            put("lastSenderRole", senderRole.value)
            put("updatedAt", updatedAt)
        }
        // Only the partner fields differ from the sender's record: here they name the sender. The
        // last-sender fields are identical, so both sides show who wrote last.
        val recipientMeta = JSONObject().apply {
            put("partnerUid", cleanSender)
            put("partnerName", senderName.trim().take(60))
            put("lastMessageText", lastMessageText.trim().take(180))
            put("lastSenderUid", cleanSender)
            put("lastSenderName", senderName.trim().take(60))
            put("lastSenderRole", senderRole.value)
            put("updatedAt", updatedAt)
        }

        // Each side's summary is written independently; a failed write is ignored
        runCatching {
            executeJson(
                path = "team_dm_meta/$cleanSender/$cleanRoom",
                method = "PUT",
                body = senderMeta.toString(),
                authToken = authToken
            )
        }
        // This write still runs when the sender's write failed, so the two records can end up out
        // of step.
        runCatching {
            executeJson(
                path = "team_dm_meta/$cleanRecipient/$cleanRoom",
                method = "PUT",
                body = recipientMeta.toString(),
                authToken = authToken
            )
        }
    }
}
