/*
 * Describes staff chat rooms and builds the ids of two-person direct rooms. directRoomId cleans
 * and sorts both uids, so either argument order gives the same id. isMemberOfDirectRoom and
 * otherMemberUid split such an id back into its two cleaned parts and compare them with the
 * caller's cleaned uid, so both sides depend on the same cleaning rule.
 */
package com.example.models

data class StaffGroupRoom(
    val id: String = DEFAULT_GROUP_ID,
    val name: String = "Main Staff & Owner",
    val description: String = "Private room for Owner, Managers & Staff",
    val createdByUid: String = "",
    val createdByName: String = "Owner",
    val createdAt: Long = 0L
) {
    companion object {
        const val DEFAULT_GROUP_ID = "main_staff_room"

        /** Room IDs for 1:1 DMs start with this prefix. */
        const val DM_PREFIX = "dm_"

        private const val DM_DELIMITER = "__"

        private fun cleanUidPart(uid: String): String =
            uid.trim().replace(Regex("[^a-zA-Z0-9-]"), "_")

        /** Deterministic DM room id for two staff UIDs (sorted order). */
        fun directRoomId(uidA: String, uidB: String): String {
            // Example: uids "b.x" and "a" clean to "b_x" and "a", sort to that order, and give
            // "dm_a__b_x".
            val (a, b) = listOf(cleanUidPart(uidA), cleanUidPart(uidB)).sorted()
            return "${DM_PREFIX}${a}${DM_DELIMITER}${b}"
        }

        fun isDirectRoomId(roomId: String): Boolean =
            roomId.startsWith(DM_PREFIX) && roomId.contains(DM_DELIMITER)

        fun isMemberOfDirectRoom(roomId: String, uid: String): Boolean {
            if (!isDirectRoomId(roomId) || uid.isBlank()) return false
            val parts = roomId.removePrefix(DM_PREFIX).split(DM_DELIMITER)
            // A cleaned uid containing "__" splits into more than two parts, so such an id matches
            // no member.
            if (parts.size != 2) return false
            val mine = cleanUidPart(uid)
            return parts[0] == mine || parts[1] == mine
        }

        fun otherMemberUid(roomId: String, myUid: String): String {
            if (!isDirectRoomId(roomId)) return ""
            val parts = roomId.removePrefix(DM_PREFIX).split(DM_DELIMITER)
            if (parts.size != 2) return ""
            val mine = cleanUidPart(myUid)
            return when {
                // The returned part is the cleaned form, which differs from the raw uid whenever
                // cleaning replaced characters.
                mine == parts[0] -> parts[1]
                mine == parts[1] -> parts[0]
                else -> ""
            }
        }
    }
}
