/*
 * Builds Realtime Database paths under community_posts from caller-supplied ids, passing each id
 * through sanitizeNodeKey before putting it in a path, then hands the path, HTTP method, optional
 * JSON body and auth token to executeJson. Likes are stored as a uid-to-true map on the post.
 * Comments are pushed under the post, and replies are pushed under their parent comment, so
 * deleting a node also removes everything nested beneath it. Comment and reply payloads carry the
 * same author fields and timestamp.
 */
package com.example.services

import com.example.models.UserRole
import org.json.JSONObject

class FirebaseRtdbService {
    private companion object {
        /**
         * Text is trimmed before it is cut to this length, so surrounding whitespace never counts
         * toward the limit.
         */
        const val COMMENT_MAX_LEN = 600
    }

    /** Delete a community feed post (and its comments). */
    suspend fun deleteCommunityPost(id: String, authToken: String? = null) {
        val safeId = sanitizeNodeKey(id)
        executeJson("community_posts/$safeId", method = "DELETE", authToken = authToken)
    }

    /**
     * Set or remove the current user's like on a community feed post.
     * Stored at community_posts/{postId}/likes/{uid} = true.
     */
    suspend fun toggleCommunityPostLike(
        postId: String,
        uid: String,
        like: Boolean,
        authToken: String? = null
    ) {
        val safePostId = sanitizeNodeKey(postId)
        val safeUid = sanitizeNodeKey(uid)
        val path = "community_posts/$safePostId/likes/$safeUid"
        // An unlike deletes the key instead of writing false, so it leaves no entry behind.
        if (like) {
            executeJson(path, method = "PUT", body = "true", authToken = authToken)
        } else {
            executeJson(path, method = "DELETE", authToken = authToken)
        }
    }

    /**
     * Append a comment to community_posts/{postId}/comments.
     * Returns the push id.
     */
    suspend fun addCommunityComment(
        postId: String,
        uid: String,
        authorName: String,
        authorAvatarUrl: String,
        authorRole: UserRole,
        text: String,
        authToken: String? = null
    ): String {
        val safePostId = sanitizeNodeKey(postId)
        val clean = text.trim().take(COMMENT_MAX_LEN)
        // Because trimming comes first, whitespace-only text fails here with
        // IllegalArgumentException before any request is sent.
        require(clean.isNotEmpty()) { "Comment cannot be empty" }
        val payload = JSONObject().apply {
            put("uid", sanitizeNodeKey(uid))
            // A name that is blank after trimming becomes "Member", and longer names are cut to 60
            // characters.
            put("authorName", authorName.trim().take(60).ifBlank { "Member" })
            put("authorAvatarUrl", sanitizeSafeUrl(authorAvatarUrl))
            // isAdmin is derived from the role's developer-mode flag and is stored alongside the
            // role value.
            put("isAdmin", authorRole.canUseDeveloperMode)
            put("authorRole", authorRole.value)
            put("text", clean)
            // The timestamp comes from the device clock in epoch milliseconds, not from the
            // server.
            put("createdAt", System.currentTimeMillis())
        }.toString()
        val response = executeJson(
            "community_posts/$safePostId/comments",
            method = "POST",
            body = payload,
            authToken = authToken
        )
        // A REST POST answers with {"name": pushId}. If name is missing, this returns an empty
        // string instead of throwing.
        return JSONObject(response).optString("name", "")
    }

    /**
     * Builds the same payload as addCommunityComment but caps text at 500 characters. It pushes
     * the reply under the parent comment's replies child and returns the new push id, or "" if
     * none is returned.
     */
    suspend fun addCommunityReply(
        postId: String,
        commentId: String,
        uid: String,
        authorName: String,
        authorAvatarUrl: String,
        authorRole: UserRole,
        text: String,
        authToken: String? = null
    ): String {
        val safePostId = sanitizeNodeKey(postId)
        val safeCommentId = sanitizeNodeKey(commentId)
        val clean = text.trim().take(500)
        require(clean.isNotEmpty()) { "Reply cannot be empty" }
        val payload = JSONObject().apply {
            put("uid", sanitizeNodeKey(uid))
            put("authorName", authorName.trim().take(60).ifBlank { "Member" })
            put("authorAvatarUrl", sanitizeSafeUrl(authorAvatarUrl))
            put("isAdmin", authorRole.canUseDeveloperMode)
            put("authorRole", authorRole.value)
            put("text", clean)
            put("createdAt", System.currentTimeMillis())
        }.toString()

        val response = executeJson(
            "community_posts/$safePostId/comments/$safeCommentId/replies",
            method = "POST",
            body = payload,
            authToken = authToken
        )
        return JSONObject(response).optString("name", "")
    }

    /** Remove a comment (path keyed by post + comment id). */
    suspend fun deleteCommunityComment(
        postId: String,
        commentId: String,
        authToken: String? = null
    ) {
        val safePostId = sanitizeNodeKey(postId)
        val safeCommentId = sanitizeNodeKey(commentId)
        // Deleting the comment node also removes its nested replies.
        executeJson("community_posts/$safePostId/comments/$safeCommentId", method = "DELETE", authToken = authToken)
    }

    /**
     * Keeps only keys whose value optBoolean reads as true. Input that is not a JSONObject yields
     * an empty set, and linkedSetOf preserves the key order the object yields.
     */
    private fun parseLikesSet(raw: Any?): Set<String> {
        val obj = raw as? JSONObject ?: return emptySet()
        val out = linkedSetOf<String>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (obj.optBoolean(key, false)) out.add(key)
        }
        return out
    }
}
