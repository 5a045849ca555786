/*
 * Reads and writes user records under the users node through executeJson, keying each record by a
 * sanitized uid. Profile reads fall back to defaults when the request or parsing fails, and take a
 * name from the e-mail's local part when none is stored. Writes send PATCH bodies stamped with the
 * current time. The listing parses every child record, skips records without an e-mail and orders
 * the rest by role rank, then by e-mail.
 */
package com.example.services

import com.example.models.UserAccountItem
import com.example.models.UserRole
import org.json.JSONObject

/**
 * Firebase Realtime Database client.
 */
class FirebaseRtdbService {

    suspend fun fetchUserProfile(
        uid: String,
        email: String,
        fallbackName: String = "",
        authToken: String? = null
    ): RemoteUserProfile {
        val key = sanitizeNodeKey(uid)
        // Any request failure yields an empty string, so the JSONObject parse below also fails and
        // obj becomes null, leaving role, name and avatar to their fallbacks.
        val raw = runCatching { executeJson("users/$key", authToken = authToken) }.getOrDefault("")
        val obj = runCatching { JSONObject(raw) }.getOrNull()
        // The owner's e-mail always gets the OWNER role
        val role = if (email.trim().equals("owner@mail.example", ignoreCase = true)) {
            UserRole.OWNER
        } else {
            UserRole.fromRaw(obj?.optString("role", ""), email)
        }
        val name = obj?.optString("displayName").orEmpty().trim().ifBlank { fallbackName.ifBlank { email.substringBefore("@") } }
        val avatar = sanitizeSafeUrl(obj?.optString("avatarUrl", ""))
        return RemoteUserProfile(role, name, avatar)
    }

    suspend fun fetchUserRole(uid: String, email: String, authToken: String?): UserRole =
        fetchUserProfile(uid, email, "", authToken).role

    suspend fun upsertUserProfile(
        uid: String,
        email: String,
        displayName: String,
        role: UserRole,
        avatarUrl: String = "",
        authToken: String?
    ) {
        val key = sanitizeNodeKey(uid)
        val body = JSONObject().apply {
            put("email", email.trim())
            put("displayName", displayName.trim())
            put("role", role.value)
            if (avatarUrl.isNotBlank()) put("avatarUrl", sanitizeSafeUrl(avatarUrl))
            put("updatedAt", System.currentTimeMillis())
        }
        // PATCH merges into the existing record, keeping fields not sent here
        runCatching { executeJson("users/$key", method = "PATCH", body = body.toString(), authToken = authToken) }
    }

    suspend fun fetchAllUsers(authToken: String?): List<UserAccountItem> {
        // Unlike fetchUserProfile, this request is not wrapped, so its errors reach the caller.
        val raw = executeJson("users", authToken = authToken)
        val list = mutableListOf<UserAccountItem>()
        
        forEachJsonEntry(raw) { uid, json ->
            val obj = json as? JSONObject ?: return@forEachJsonEntry
            val email = obj.optString("email").trim()
            // Records without an e-mail are left out of the result entirely.
            if (email.isEmpty()) return@forEachJsonEntry
            
            val dname = obj.optString("displayName").trim().ifBlank { email.substringBefore("@") }
            val avatarUrl = sanitizeSafeUrl(obj.optString("avatarUrl"))
            val roleRaw = obj.optString("role")
            val role = UserRole.fromRaw(roleRaw, email)
            
            list.add(
                UserAccountItem(
                    uid = uid,
                    email = email,
                    displayName = dname,
                    avatarUrl = avatarUrl,
                    role = role,
                    updatedAt = parseTimestamp(obj, "updatedAt")
                )
            )
        }
        
        // Highest role first
        val roleRank = mapOf(
            UserRole.OWNER to 0,
            UserRole.OWNER_WIFE to 1,
            UserRole.MANAGER to 2,
            UserRole.STAFF to 3,
            UserRole.USER to 4
        )
        // A role missing from roleRank yields null, which compareBy orders before every ranked
        // role; ties are broken by plain string order of e-mail.
        return list.sortedWith(
            compareBy<UserAccountItem> { roleRank[it.role] }.thenBy { it.email }
        )
    }

    suspend fun updateUserRole(targetUid: String, newRole: UserRole, authToken: String?) {
        // Throws IllegalArgumentException before any request is made.
        require(newRole != UserRole.OWNER) { "Owner role cannot be assigned to other accounts." }
        val safeUid = sanitizeNodeKey(targetUid)
        val body = JSONObject().apply {
            put("role", newRole.value)
            put("updatedAt", System.currentTimeMillis())
        }
        // PATCH sends only role and updatedAt, so the record's other fields stay as they were.
        executeJson("users/$safeUid", method = "PATCH", body = body.toString(), authToken = authToken)
    }

}
