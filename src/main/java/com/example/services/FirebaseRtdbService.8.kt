/*
 * Converts JSON objects keyed by id into community comment and reply lists, and creates and reads
 * signup request tickets stored under signup_requests/<code>. Every ticket method first passes the
 * code through requireSafeCodeKey, so the path segment is trimmed, upper-cased and format-checked
 * before any request is built. Comment parsing drops entries that are not objects or have blank
 * text and resolves each author's role. It nests replies parsed by the same rules, and both levels
 * come back sorted by createdAt.
 */
package com.example.services

import com.example.models.CommunityCommentItem
import com.example.models.CommunityReplyItem
import com.example.models.SignupRequestStatus
import com.example.models.SignupRequestTicket
import com.example.models.StreamDefaults
import com.example.models.UserRole
import java.util.Locale
import org.json.JSONObject

class FirebaseRtdbService {
    private fun parseComments(raw: Any?): List<CommunityCommentItem> {
        // A non-object input, including null, yields an empty list rather than an error.
        val map = raw as? JSONObject ?: return emptyList()
        return map.keys().asSequence().mapNotNull { id ->
            val item = map.optJSONObject(id) ?: return@mapNotNull null
            val text = item.optString("text", "").trim()
            if (text.isEmpty()) return@mapNotNull null
            val isAdmin = item.optBoolean("isAdmin", false)
            val roleRaw = item.optString("authorRole", "").trim()
            // An explicit authorRole wins over isAdmin. isAdmin is consulted only when authorRole
            // is blank, giving OWNER when true and USER otherwise.
            val resolvedRole = when {
                roleRaw.isNotEmpty() -> UserRole.fromRaw(roleRaw)
                isAdmin -> UserRole.OWNER
                else -> UserRole.USER
            }
            // isAdmin is recomputed from the resolved role's canUseDeveloperMode, so the stored
            // isAdmin flag only matters when authorRole is absent.
            CommunityCommentItem(
                id = id,
                uid = item.optString("uid", ""),
                authorName = item.optString("authorName", "Member").ifBlank { "Member" },
                authorAvatarUrl = sanitizeSafeUrl(item.optString("authorAvatarUrl", "")),
                isAdmin = resolvedRole.canUseDeveloperMode,
                authorRole = resolvedRole,
                text = text,
                createdAt = parseTimestamp(item, "createdAt"),
                replies = parseReplies(item.opt("replies"))
            )
        }.sortedBy { it.createdAt }.toList()
    }

    /**
     * Applies the same filtering, role resolution and createdAt ordering to one comment's replies
     * map, without further nesting.
     */
    private fun parseReplies(raw: Any?): List<CommunityReplyItem> {
        val map = raw as? JSONObject ?: return emptyList()
        return map.keys().asSequence().mapNotNull { id ->
            val reply = map.optJSONObject(id) ?: return@mapNotNull null
            val text = reply.optString("text", "").trim()
            if (text.isEmpty()) return@mapNotNull null
            val isAdmin = reply.optBoolean("isAdmin", false)
            val roleRaw = reply.optString("authorRole", "").trim()
            val resolvedRole = when {
                roleRaw.isNotEmpty() -> UserRole.fromRaw(roleRaw)
                isAdmin -> UserRole.OWNER
                else -> UserRole.USER
            }
            CommunityReplyItem(
                id = id,
                uid = reply.optString("uid", ""),
                authorName = reply.optString("authorName", "Member").ifBlank { "Member" },
                authorAvatarUrl = sanitizeSafeUrl(reply.optString("authorAvatarUrl", "")),
                isAdmin = resolvedRole.canUseDeveloperMode,
                authorRole = resolvedRole,
                text = text,
                createdAt = parseTimestamp(reply, "createdAt")
            )
        }.sortedBy { it.createdAt }.toList()
    }

    private fun requireSafeCodeKey(code: String): String {
        // Locale.US keeps upper-casing independent of the device locale; under a Turkish locale,
        // for example, a lowercase i would not become a plain I.
        val normalized = code.trim().uppercase(Locale.US)
        // A malformed code throws IllegalArgumentException here, before any request is sent.
        require(StreamDefaults.isValidVerificationCode(normalized)) { "Invalid verification code format" }
        return normalized
    }

    suspend fun createSignupTicket(code: String): SignupRequestTicket {
        val safeCode = requireSafeCodeKey(code)
        val now = System.currentTimeMillis()
        val payload = JSONObject().apply {
            put("code", safeCode)
            put("displayName", "Unknown")
            put("status", SignupRequestStatus.PENDING.value)
            put("createdAt", now)
            put("updatedAt", now)
        }
        // PUT writes the full payload to this code's path, so calling this again for the same code
        // resets status to pending and both timestamps.
        executeJson(
            method = "PUT",
            url = "signup_requests/$safeCode",
            body = payload.toString()
        )
        // The ticket is built locally from the values just sent rather than read back, and starts
        // with no messages.
        return SignupRequestTicket(
            code = safeCode,
            displayName = "Unknown",
            status = SignupRequestStatus.PENDING,
            createdAt = now,
            updatedAt = now,
            messages = emptyList()
        )
    }

    suspend fun fetchSignupTicket(code: String, authToken: String? = null): SignupRequestTicket? {
        val safeCode = requireSafeCodeKey(code)
        val raw = executeJson(
            method = "GET",
            url = "signup_requests/$safeCode",
            authToken = authToken
        ).trim()
        // A missing record comes back as empty text or the literal null, both mapped to null;
        // unparseable JSON also returns null instead of throwing.
        if (raw.isEmpty() || raw == "null") return null
        val obj = runCatching { JSONObject(raw) }.getOrElse { return null }
        return parseSignupTicket(codeKey = safeCode, obj = obj)
    }

    suspend fun fetchAllSignupTickets(authToken: String? = null): List<SignupRequestTicket> {
        val raw = executeJson(
            method = "GET",
            url = "signup_requests",
            authToken = authToken
        )
        val tickets = mutableListOf<SignupRequestTicket>()
        // Entries whose value is not an object are skipped, and each key becomes that ticket's
        // code.
        forEachJsonEntry(raw) { codeKey, value ->
            val obj = value as? JSONObject ?: return@forEachJsonEntry
            tickets += parseSignupTicket(codeKey = codeKey, obj = obj)
        }
        // Oldest first; tickets created in the same millisecond are ordered by code descending, so
        // code B comes before code A.
        return tickets.sortedWith(
            compareBy<SignupRequestTicket> { it.createdAt }
                .thenByDescending { it.code }
        )
    }

}
