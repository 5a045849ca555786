/*
 * Lists, creates and deletes staff group rooms and reads a group's message history through
 * executeJson, turning JSON objects into StaffGroupRoom and StaffChatMessage models. Group records
 * sit under one path and each group's messages under a second path keyed by the same id, so
 * deleting a group takes two requests. Every call forwards the optional auth token. Parsing skips
 * entries that are not JSON objects or that lack required content instead of failing, and the
 * default room is built locally rather than read from the group list.
 */
package com.example.services

import com.example.models.StaffChatMessage
import com.example.models.StaffGroupRoom
import com.example.models.UserRole
import org.json.JSONObject

object FirebaseRtdbService {
    private const val STAFF_CHAT_GROUPS_PATH = "staff_groups"
    private const val STAFF_GROUP_MESSAGES_PATH = "staff_group_messages"
    /**
     * deleteStaffGroup refuses this id, and fetchStaffChatMessages reads it when no group is
     * given.
     */
    private const val DEFAULT_STAFF_GROUP_ID = "main_staff_room"

    /**
     * Fetches the staff-only groups. The default room is always first; any
     * extra groups created via [createStaffGroup] follow, newest first.
     */
    suspend fun fetchStaffGroups(authToken: String? = null): List<StaffGroupRoom> {
        val main = StaffGroupRoom() // default Staff Group room
        // A failed request is swallowed here and an empty body is passed on, so the failure is not
        // rethrown to the caller.
        val raw = try { executeJson(STAFF_CHAT_GROUPS_PATH, "GET", authToken = authToken) } catch (_: Throwable) { "" }
        val extras = mutableListOf<StaffGroupRoom>()
        forEachJsonEntry(raw) { key, value ->
            val obj = (value as? JSONObject) ?: return@forEachJsonEntry
            val name = obj.optString("name", "").trim()
            // Entries whose trimmed name is blank are dropped entirely.
            if (name.isEmpty()) return@forEachJsonEntry
            extras.add(
                StaffGroupRoom(
                    id = key,
                    name = name,
                    description = obj.optString("description", "").trim(),
                    createdByUid = obj.optString("createdByUid", "").trim(),
                    createdByName = obj.optString("createdByName", "Owner").trim().ifBlank { "Owner" },
                    createdAt = parseTimestamp(obj, "createdAt")
                )
            )
        }
        // The default room always comes first; extras with createdAt 100 and 300 give the order
        // main, 300, 100.
        return listOf(main) + extras.sortedByDescending { it.createdAt }
    }

    /** Creates a new staff-only group room. Returns the created group. */
    suspend fun createStaffGroup(
        name: String,
        description: String,
        createdByUid: String,
        createdByName: String,
        authToken: String? = null
    ): StaffGroupRoom {
        // The name is trimmed before the check, so a whitespace-only name throws; longer names are
        // cut to 50 characters.
        val cleanName = name.trim().take(50)
        if (cleanName.isEmpty()) throw IllegalArgumentException("Group name cannot be empty")
        val cleanDesc = description.trim().take(120)
        val ts = System.currentTimeMillis()
        val body = JSONObject().apply {
            put("name", cleanName)
            put("description", cleanDesc)
            put("createdByUid", sanitizeNodeKey(createdByUid))
            put("createdByName", createdByName.trim().take(60))
            put("createdAt", ts)
        }
        val response = executeJson(STAFF_CHAT_GROUPS_PATH, "POST", body.toString(), authToken)
        // The id comes from the "name" field of the POST reply; a reply that is not valid JSON
        // falls back to "grp_" followed by the timestamp.
        val id = try { JSONObject(response).optString("name", "") } catch (_: Throwable) { "grp_$ts" }
        // The returned room carries the caller's createdByUid and createdByName as given, not the
        // sanitized or shortened values that were sent.
        return StaffGroupRoom(
            id = id,
            name = cleanName,
            description = cleanDesc,
            createdByUid = createdByUid,
            createdByName = createdByName,
            createdAt = ts
        )
    }

    /** Deletes a staff group and all its messages. The default room cannot be deleted. */
    suspend fun deleteStaffGroup(groupId: String, authToken: String? = null) {
        // The default room id returns without any request being made.
        if (groupId == DEFAULT_STAFF_GROUP_ID) return
        val safeId = sanitizeNodeKey(groupId)
        // A failure deleting the group record propagates, and the message delete is then never
        // attempted.
        executeJson("$STAFF_CHAT_GROUPS_PATH/$safeId", "DELETE", authToken = authToken)
        // Message deletion errors are ignored, so the call still succeeds once the group record is
        // gone.
        try { executeJson("$STAFF_GROUP_MESSAGES_PATH/$safeId", "DELETE", authToken = authToken) } catch (_: Throwable) {}
    }

    /**
     * Fetches the chat history of a staff-only group, oldest first, keeping the latest 150 messages.
     */
    suspend fun fetchStaffChatMessages(groupId: String = DEFAULT_STAFF_GROUP_ID, authToken: String? = null): List<StaffChatMessage> {
            val messages = mutableListOf<StaffChatMessage>()
            val path = staffMessagesPath(groupId)
            val raw = executeJson(path, "GET", authToken = authToken)

            forEachJsonEntry(raw) { key, value ->
                val obj = (value as? JSONObject) ?: return@forEachJsonEntry
                val isUnsent = obj.optBoolean("isUnsent", false)
                val text = obj.optString("text", "").trim()
                val imageUrl = sanitizeSafeUrl(obj.optString("imageUrl", ""))
                // A message with no text and no accepted image URL is skipped unless it is unsent,
                // so unsent placeholders stay in the history.
                if (!isUnsent && text.isEmpty() && imageUrl.isEmpty()) return@forEachJsonEntry

                val senderRole = UserRole.fromRaw(obj.optString("senderRole", "staff"))
                // Plain users are shown as STAFF in the staff chat
                val safeRole = if (senderRole == UserRole.USER) UserRole.STAFF else senderRole

                messages.add(
                    StaffChatMessage(
                        id = key,
                        groupId = groupId,
                        senderUid = obj.optString("senderUid", "").trim(),
                        senderName = obj.optString("senderName", safeRole.label).trim().ifBlank { safeRole.label },
                        senderRole = safeRole,
                        senderAvatarUrl = sanitizeSafeUrl(obj.optString("senderAvatarUrl", "")),
                        text = if (isUnsent) "" else text,
                        imageUrl = if (isUnsent) "" else imageUrl,
                        createdAt = parseTimestamp(obj, "createdAt"),
                        isUnsent  = isUnsent,
                        unsentBy  = obj.optString("unsentBy", "").trim(),
                        replyToText   = obj.optString("replyToText", "").trim(),
                        replyToSender = obj.optString("replyToSender", "").trim(),
                        reactions     = parseReactionsMap(obj.opt("reactions"))
                    )
                )
            }
            // Sorting oldest first and then keeping the last 150 means that 200 stored messages
            // yield the newest 150, and the oldest 50 are dropped.
            return messages.sortedBy { it.createdAt }.takeLast(150)
        }

}
