/*
 * Reads, writes and votes on community posts stored under the community_posts node of the realtime
 * database. fetchCommunityPosts pulls the whole node through executeJson and turns each child into
 * a CommunityPostItem, using parsePollOptions and parsePollVotes for the poll fields, then sorts
 * the list. saveCommunityPost builds a trimmed, length-capped JSON payload and either POSTs it as
 * a new post or PATCHes an existing one. voteCommunityPoll PUTs one vote per voter under the
 * post's pollVotes child. Ids from callers pass through sanitizeNodeKey before they become path
 * segments.
 */
package com.example.services

import com.example.models.CommunityPollVote
import com.example.models.CommunityPostItem
import com.example.models.UserRole
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of FirebaseRtdbService. It covers community post loading and saving,
// poll option and vote parsing, and poll voting. Members used here but declared elsewhere:
//   private fun sanitizeNodeKey(key: String): String
//   private suspend fun executeJson(path: String, method: String? = null, body: String? = null, authToken: String? = null): String
//   private fun forEachJsonEntry(raw: String, block: (String, Any?) -> Unit)
//   private fun sanitizeSafeUrl(raw: String): String
//   private fun parseLikesSet(raw: Any?): Set<String>
//   private fun parseComments(raw: Any?): List<CommunityCommentItem>
//   private fun parseTimestamp(obj: JSONObject, key: String): Long
class FirebaseRtdbService {
    suspend fun fetchCommunityPosts(): List<CommunityPostItem> {
        val raw = executeJson("community_posts")
        val items = mutableListOf<CommunityPostItem>()

        // Children that are not JSON objects are skipped without error.
        forEachJsonEntry(raw) { id, value ->
            val obj = value as? JSONObject ?: return@forEachJsonEntry
            val title = obj.optString("title", "").trim()
            val description = obj.optString("description", "").trim()
            val imageUrl = sanitizeSafeUrl(obj.optString("imageUrl", ""))
            val pollQuestion = obj.optString("pollQuestion", "").trim()
            val pollOptions = parsePollOptions(obj.opt("pollOptions"))
            val pollVotes = parsePollVotes(obj.opt("pollVotes"))
            // A post with no title, description or image survives only if it has at least two poll
            // options, so a lone question with one choice is dropped.
            if (title.isEmpty() && description.isEmpty() && imageUrl.isEmpty() && pollOptions.size < 2) return@forEachJsonEntry
            val roleRaw = obj.optString("authorRole", "").trim()
            // A missing or blank authorRole is read as OWNER; any other value goes through
            // UserRole.fromRaw.
            val role = if (roleRaw.isNotEmpty()) UserRole.fromRaw(roleRaw) else UserRole.OWNER
            items.add(
                CommunityPostItem(
                    id = id,
                    title = title,
                    description = description,
                    imageUrl = imageUrl,
                    tag = obj.optString("tag", "Update").trim().ifBlank { "Update" },
                    authorUid = obj.optString("authorUid", "").trim(),
                    authorName = obj.optString("authorName", "Acme Cinema").trim().ifBlank { "Acme Cinema" },
                    authorAvatarUrl = sanitizeSafeUrl(obj.optString("authorAvatarUrl", "")),
                    authorRole = role,
                    pinned = obj.optBoolean("pinned", false),
                    createdAt = parseTimestamp(obj, "createdAt"),
                    likedBy = parseLikesSet(obj.opt("likes")),
                    comments = parseComments(obj.opt("comments")),
                    pollQuestion = pollQuestion,
                    pollOptions = pollOptions,
                    pollVotes = pollVotes
                )
            )
        }

        // Pinned posts first, then newest first
        return items.sortedWith(
            compareByDescending<CommunityPostItem> { it.pinned }.thenByDescending { it.createdAt }
        )
    }

    /**
     * Options may arrive as a JSON array or as an object keyed by position, the shape the realtime
     * database can return for arrays. Blank entries are dropped in both cases, and any other
     * shape, including null, yields an empty list.
     */
    private fun parsePollOptions(raw: Any?): List<String> {
        return when (raw) {
            is JSONArray -> {
                buildList {
                    for (i in 0 until raw.length()) {
                        val item = raw.optString(i, "").trim()
                        if (item.isNotEmpty()) add(item)
                    }
                }
            }
            is JSONObject -> {
                buildList {
                    // Integer keys sort by value, so "10" comes after "2". Keys that are not
                    // integers map to Int.MAX_VALUE and go last in their original relative order,
                    // because sortedBy is stable. For example, keys 2, 0, x, 1 give 0, 1, 2, x.
                    val keys = raw.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
                    keys.forEach { k ->
                        val item = raw.optString(k, "").trim()
                        if (item.isNotEmpty()) add(item)
                    }
                }
            }
            else -> emptyList()
        }
    }

    /**
     * Builds a map from voter id to vote. Each vote is stored either as an object with
     * optionIndex, voterName and votedAt, or as a bare number. A negative index, or a missing one
     * (optInt falls back to -1), drops that entry. Values of any other type are ignored.
     */
    private fun parsePollVotes(raw: Any?): Map<String, CommunityPollVote> {
        val obj = raw as? JSONObject ?: return emptyMap()
        val map = mutableMapOf<String, CommunityPollVote>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val voterId = keys.next()
            val value = obj.opt(voterId)
            when (value) {
                is JSONObject -> {
                    val optionIndex = value.optInt("optionIndex", -1)
                    if (optionIndex >= 0) {
                        map[voterId] = CommunityPollVote(
                            voterId = voterId,
                            voterName = value.optString("voterName", "Guest").trim().ifBlank { "Guest" },
                            optionIndex = optionIndex,
                            votedAt = parseTimestamp(value, "votedAt")
                        )
                    }
                }
                is Number -> {
                    // toInt truncates, so a stored 1.9 counts as option 1. These votes get the
                    // name User and no votedAt.
                    val optionIndex = value.toInt()
                    if (optionIndex >= 0) {
                        map[voterId] = CommunityPollVote(
                            voterId = voterId,
                            voterName = "User",
                            optionIndex = optionIndex
                        )
                    }
                }
            }
        }
        return map
    }
    suspend fun saveCommunityPost(post: CommunityPostItem, authToken: String? = null): String {
        // An existing positive createdAt is kept, so editing a post does not move it in the
        // newest-first order. Zero or a negative value takes the current time.
        val now = if (post.createdAt > 0L) post.createdAt else System.currentTimeMillis()
        // Options are trimmed, capped at 120 characters, stripped of blanks and limited to the
        // first six.
        val options = post.pollOptions
            .map { it.trim().take(120) }
            .filter { it.isNotEmpty() }
            .take(6)

        val payload = JSONObject().apply {
            put("title", post.title.trim().take(140))
            put("description", post.description.trim().take(2500))
            put("imageUrl", sanitizeSafeUrl(post.imageUrl))
            put("tag", post.tag.trim().ifBlank { "Update" })
            // authorUid is written only when present, so a PATCH without it leaves any stored
            // value in place.
            if (post.authorUid.isNotBlank()) put("authorUid", sanitizeNodeKey(post.authorUid))
            put("authorName", post.authorName.trim().ifBlank { "Acme Cinema" })
            put("authorAvatarUrl", sanitizeSafeUrl(post.authorAvatarUrl))
            put("authorRole", post.authorRole.value)
            put("pinned", post.pinned)
            put("createdAt", now)
            // With fewer than two usable options the poll is cleared: the question and options are
            // written empty, and on a PATCH this also overwrites a poll saved earlier.
            if (options.size >= 2) {
                put("pollQuestion", post.pollQuestion.trim().take(180))
                put("pollOptions", JSONArray(options))
            } else {
                put("pollQuestion", "")
                put("pollOptions", JSONArray())
            }
        }

        // A blank id means a new post. POST lets the database generate the key, which comes back
        // in the response's name field; if that field is absent, an empty string is returned.
        if (post.id.isBlank()) {
            val response = executeJson("community_posts", method = "POST", body = payload.toString(), authToken = authToken)
            return JSONObject(response).optString("name", "")
        }

        // The sanitized id is returned, not post.id, so callers get the key that was actually
        // written.
        val safeId = sanitizeNodeKey(post.id)
        executeJson("community_posts/$safeId", method = "PATCH", body = payload.toString(), authToken = authToken)
        return safeId
    }

    suspend fun voteCommunityPoll(
        postId: String,
        voterId: String,
        voterName: String,
        optionIndex: Int,
        authToken: String? = null
    ) {
        // Negative indices are rejected before any request is sent.
        if (optionIndex < 0) throw IllegalArgumentException("Invalid poll option")
        val safePostId = sanitizeNodeKey(postId)
        val safeVoterId = sanitizeNodeKey(voterId)
        val payload = JSONObject().apply {
            put("voterName", voterName.trim().take(60).ifBlank { "Guest User" })
            put("optionIndex", optionIndex)
            put("votedAt", System.currentTimeMillis())
        }
        // PUT replaces the voter's whole node, so voting again overwrites the earlier choice. Each
        // voter therefore holds at most one vote, which matches the voter-keyed map that
        // parsePollVotes builds.
        executeJson(
            path = "community_posts/$safePostId/pollVotes/$safeVoterId",
            method = "PUT",
            body = payload.toString(),
            authToken = authToken
        )
    }

}
