/*
 * Writes user profile changes to the Realtime Database. Each method turns a key into a path with
 * sanitizeNodeKey, builds a JSONObject body and passes the path, HTTP verb, body and authToken to
 * executeJson. PATCH is used so that only the named fields change. The delete and sync methods
 * wrap their secondary requests in runCatching, so failures in those requests are swallowed.
 */
package com.example.services

import org.json.JSONObject

class FirebaseRtdbService {

    /**
     * Updates the user's display name (profile mutation) in `/users/<uid>`.
     * @param targetUid The UID of the user to update.
     * @param newDisplayName The new display name.
     * @param authToken The user's Firebase Auth token.
     */
    suspend fun updateUserDisplayName(targetUid: String, newDisplayName: String, authToken: String) {
        // The name is trimmed before it is cut, so a name made only of spaces becomes empty and is
        // rejected, and an 80-character name keeps its first 60 characters.
        val cleanName = newDisplayName.trim().take(60)
        if (cleanName.isEmpty()) throw IllegalArgumentException("Name cannot be empty.")

        val sanitizedUid = sanitizeNodeKey(targetUid)
        val patchObj = JSONObject().apply {
            put("displayName", cleanName)
            put("updatedAt", System.currentTimeMillis())
        }
        executeJson("users/$sanitizedUid", "PATCH", patchObj.toString(), authToken)
    }

    /**
     * Updates the user's avatar URL in `/users/<uid>`.
     * @param targetUid The UID of the user to update.
     * @param newAvatarUrl URL of the new profile picture.
     * @param authToken The user's Firebase Auth token.
     */
    suspend fun updateUserAvatar(targetUid: String, newAvatarUrl: String, authToken: String) {
        val safeUrl = sanitizeSafeUrl(newAvatarUrl)
        // A blank URL passes this check, and whatever sanitizeSafeUrl returns for it is written.
        // Only non-blank input that sanitizes to empty is rejected.
        if (newAvatarUrl.isNotBlank() && safeUrl.isEmpty()) {
            throw IllegalArgumentException("Avatar URL must start with http:// or https://")
        }

        val sanitizedUid = sanitizeNodeKey(targetUid)
        val patchObj = JSONObject().apply {
            put("avatarUrl", safeUrl)
            put("updatedAt", System.currentTimeMillis())
        }
        executeJson("users/$sanitizedUid", "PATCH", patchObj.toString(), authToken)
    }

    /**
     * Deletes the user's profile and, best effort, their support chat from the Firebase RTDB.
     * @param targetUid The UID of the user's account to purge.
     * @param authToken The user's Firebase Auth token.
     */
    suspend fun deleteUserAccount(targetUid: String, authToken: String) {
        val sanitizedUid = sanitizeNodeKey(targetUid)
        // The profile delete runs first and is not wrapped, so if it throws, the support chat
        // delete is never tried.
        executeJson("users/$sanitizedUid", "DELETE", authToken = authToken)
        runCatching {
            executeJson("support_chats/$sanitizedUid", "DELETE", authToken = authToken)
        }
    }

    /**
     * Propagates the user's updated avatar URL down to all community posts they authored.
     */
    suspend fun syncAuthorAvatarOnPosts(authorUid: String, newAvatarUrl: String, authToken: String) {
        val sanitizedUid = sanitizeNodeKey(authorUid)
        val safeUrl = sanitizeSafeUrl(newAvatarUrl)
        // Fetch current posts, find those matching authorUid, and patch each post
        val allPosts = runCatching { fetchCommunityPosts() }.getOrDefault(emptyList())
        val myPosts = allPosts.filter { it.authorUid == sanitizedUid }
        for (post in myPosts) {
            // Posts whose id makes sanitizeNodeKey throw are skipped.
            val postKey = runCatching { sanitizeNodeKey(post.id) }.getOrNull() ?: continue
            val patchObj = JSONObject().apply {
                put("authorAvatarUrl", safeUrl)
            }
            // Each post is patched on its own and errors are ignored, so some posts may end up
            // updated and others not.
            runCatching {
                executeJson("community_posts/$postKey", "PATCH", patchObj.toString(), authToken)
            }
        }
    }
}
