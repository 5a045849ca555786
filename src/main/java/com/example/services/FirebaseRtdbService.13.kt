/*
 * Reads and writes JSON nodes through executeJson: the social popup config under
 * app_config/social_popup, and one node per anonymous visitor under anonymous_users. Fetching
 * turns missing, empty or unparsable data into defaults instead of failing. Saving checks and
 * clamps every field before the single PUT, then returns exactly what it wrote. Visitor keys
 * always go through sanitizeNodeKey, and a key that ends up blank sends no request at all.
 * staffMessagesPath maps a group id either to the shared staff chat or to a per-group node.
 */
package com.example.services

import com.example.models.AnonymousVisitorItem
import com.example.models.SocialPopupConfig
import org.json.JSONObject

// This file shows part of the FirebaseRtdbService class. This part handles reading and saving
// the social popup config, registering, listing and deleting anonymous visitors, and building
// the staff messages path. It uses these members declared in other parts:
//   private fun sanitizeNodeKey(key: String): String
//   private suspend fun executeJson(path: String, method: String, body: String? = null, authToken: String? = null): String
//   private fun sanitizeSafeUrl(raw: String): String
//   private fun parseTimestamp(obj: JSONObject, key: String): Long
class FirebaseRtdbService {

    suspend fun fetchSocialPopupConfig(): SocialPopupConfig {
        val raw = executeJson("app_config/social_popup", "GET").trim()
        // An empty body or the literal text null means no config is stored, so the default config
        // is returned.
        if (raw.isEmpty() || raw == "null") return SocialPopupConfig()

        // Malformed JSON also falls back to the default config rather than throwing to the caller.
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return SocialPopupConfig()
        return SocialPopupConfig(
            enabled = obj.optBoolean("enabled", true),
            title = obj.optString("title", "Follow Admin").trim().ifBlank { "Follow Admin" },
            subtitle = obj.optString("subtitle", "Follow for latest movies & updates").trim(),
            instagramUrl = sanitizeSafeUrl(obj.optString("instagramUrl", "")),
            youtubeUrl = sanitizeSafeUrl(obj.optString("youtubeUrl", "")),
            facebookUrl = sanitizeSafeUrl(obj.optString("facebookUrl", "")),
            tiktokUrl = sanitizeSafeUrl(obj.optString("tiktokUrl", "")),
            displaySeconds = obj.optInt("displaySeconds", 5).coerceIn(3, 15),
            updatedAt = parseTimestamp(obj, "updatedAt")
        )
    }

    suspend fun saveSocialPopupConfig(
        config: SocialPopupConfig,
        authToken: String?
    ): SocialPopupConfig {
        // Empty input stays empty; otherwise the link gets an https:// scheme if missing and must pass sanitizing.
        fun validateOptionalUrl(raw: String, label: String): String {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return ""
            val withScheme = if (!trimmed.startsWith("http://", true) && !trimmed.startsWith("https://", true)) {
                "https://$trimmed"
            } else {
                trimmed
            }
            val safe = sanitizeSafeUrl(withScheme)
            // This throws IllegalArgumentException with the platform label. All four links are
            // checked before executeJson, so one bad link stops the save before anything is
            // written.
            require(safe.isNotEmpty()) { "$label link must be a valid https:// URL." }
            return safe
        }

        val cleanInsta = validateOptionalUrl(config.instagramUrl, "Instagram")
        val cleanYt = validateOptionalUrl(config.youtubeUrl, "YouTube")
        val cleanFb = validateOptionalUrl(config.facebookUrl, "Facebook")
        val cleanTt = validateOptionalUrl(config.tiktokUrl, "TikTok")
        // The title is cut to 60 characters and the subtitle to 120. A title that is blank after
        // trimming takes the default.
        val cleanTitle = config.title.trim().take(60).ifBlank { "Follow Admin" }
        val cleanSub = config.subtitle.trim().take(120)
        val cleanSeconds = config.displaySeconds.coerceIn(3, 15)
        // The same timestamp goes into both the payload and the returned object, so the two always
        // match.
        val now = System.currentTimeMillis()

        val payload = JSONObject().apply {
            put("enabled", config.enabled)
            put("title", cleanTitle)
            put("subtitle", cleanSub)
            put("instagramUrl", cleanInsta)
            put("youtubeUrl", cleanYt)
            put("facebookUrl", cleanFb)
            put("tiktokUrl", cleanTt)
            put("displaySeconds", cleanSeconds)
            put("updatedAt", now)
        }.toString()

        // PUT replaces the whole node and the response is ignored. The caller gets back the
        // cleaned values, not the ones it passed in.
        executeJson("app_config/social_popup", "PUT", body = payload, authToken = authToken)
        return SocialPopupConfig(
            enabled = config.enabled,
            title = cleanTitle,
            subtitle = cleanSub,
            instagramUrl = cleanInsta,
            youtubeUrl = cleanYt,
            facebookUrl = cleanFb,
            tiktokUrl = cleanTt,
            displaySeconds = cleanSeconds,
            updatedAt = now
        )
    }

    suspend fun registerAnonymousVisitor(visitorId: String, firstSeenAt: Long) {
        val safeId = sanitizeNodeKey(visitorId)
        // An id that sanitizes to blank is dropped without a request.
        if (safeId.isBlank()) return
        val now = System.currentTimeMillis()
        val payload = JSONObject().apply {
            put("id", safeId)
            put("label", "Anonymous User")
            // A non-positive firstSeenAt is replaced by the current time. Every call writes all
            // four fields, so firstSeenAt is rewritten each time.
            put("firstSeenAt", if (firstSeenAt > 0L) firstSeenAt else now)
            put("lastSeenAt", now)
        }.toString()
        executeJson(
            path = "anonymous_users/$safeId",
            method = "PATCH",
            body = payload
        )
    }

    suspend fun fetchAnonymousVisitors(authToken: String?): List<AnonymousVisitorItem> {
        val raw = executeJson("anonymous_users", "GET", authToken = authToken).trim()
        if (raw.isEmpty() || raw == "null") return emptyList()
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyList()
        val items = mutableListOf<AnonymousVisitorItem>()
        val keys = root.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Children that are not JSON objects are skipped.
            val obj = root.optJSONObject(key) ?: continue
            val lastSeen = parseTimestamp(obj, "lastSeenAt")
            val firstSeenRaw = parseTimestamp(obj, "firstSeenAt")
            // A missing or non-positive firstSeenAt falls back to lastSeenAt.
            val firstSeen = if (firstSeenRaw > 0L) firstSeenRaw else lastSeen
            items += AnonymousVisitorItem(
                id = obj.optString("id", key).ifBlank { key },
                label = obj.optString("label", "Anonymous User").ifBlank { "Anonymous User" },
                firstSeenAt = firstSeen,
                lastSeenAt = lastSeen
            )
        }
        // Sorted so the most recently seen visitor comes first.
        return items.sortedByDescending { it.lastSeenAt }
    }

    suspend fun deleteAnonymousVisitor(visitorId: String, authToken: String? = null) {
        val safeId = sanitizeNodeKey(visitorId)
        if (safeId.isBlank()) return
        executeJson("anonymous_users/$safeId", "DELETE", authToken = authToken)
    }

    private fun staffMessagesPath(groupId: String): String {
        val clean = groupId.trim()
        // A blank id or "main_staff_room" maps to the shared chat. For example, " team1 " is
        // trimmed and becomes staff_group_messages/ followed by the sanitized key.
        return if (clean.isEmpty() || clean == "main_staff_room") {
            "staff_private_chat/messages"
        } else {
            "staff_group_messages/${sanitizeNodeKey(clean)}"
        }
    }
}
