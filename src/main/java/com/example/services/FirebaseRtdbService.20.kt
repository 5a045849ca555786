/*
 * Converts between org.json objects and the MovieItem and EpisodeItem models, in both directions.
 * Parsing accepts loosely shaped data, such as lists stored as arrays, keyed objects or comma
 * strings, and numbers stored as strings, filling defaults for anything missing. Writing applies
 * the same defaults, trims text, drops empty or duplicate list entries and clamps episode numbers,
 * so a record that is parsed and then written back keeps the same shape.
 */
package com.example.services

import com.example.models.EpisodeItem
import com.example.models.MediaType
import com.example.models.MovieItem
import com.example.models.StreamDefaults
import com.example.models.UserRole
import org.json.JSONArray
import org.json.JSONObject

class FirebaseRtdbService {

    /**
     * Builds one MovieItem from a record whose key arrives separately as id. Every text field is
     * trimmed. A missing or blank slug is generated from the title, and a blank rating becomes "UA
     * 13+".
     */
    private fun parseMovie(id: String, obj: JSONObject): MovieItem {
        val title = obj.optString("title", "Untitled").trim()
        val slug = obj.optString("slug", "").trim().ifBlank { StreamDefaults.generateSlug(title) }
        val type = MediaType.fromRaw(obj.optString("type", "movie"))
        val posterUrl = obj.optString("posterUrl", "").trim()
        val year = obj.optString("year", "").trim()
        val rating = obj.optString("rating", "UA 13+").trim().ifBlank { "UA 13+" }
        val badgeText = obj.optString("badgeText", "").trim()
        val categories = parseStringList(obj.opt("categories"))
        val tags = parseStringList(obj.opt("tags"))
        val description = obj.optString("description", "").trim()
        val duration = obj.optString("duration", "").trim()
        val videoUrl = obj.optString("videoUrl", "").trim()
        val episodes = parseEpisodes(obj.opt("episodes"))
        // Yields 0 when createdAt is absent or not numeric, so the field is never null.
        val createdAt = parseTimestamp(obj, "createdAt")
        return MovieItem(
            id = id,
            title = title,
            slug = slug,
            posterUrl = posterUrl,
            type = type,
            year = year,
            rating = rating,
            badgeText = badgeText,
            categories = categories,
            tags = tags,
            description = description,
            duration = duration,
            videoUrl = videoUrl,
            episodes = episodes,
            createdAt = createdAt
        )
    }

    /**
     * Writes the same keys that parseMovie reads, except the id, which is not stored inside the
     * object.
     */
    private fun movieToJson(movie: MovieItem): JSONObject {
        val obj = JSONObject()
        obj.put("title", movie.title.trim())
        obj.put("slug", movie.slug.trim().ifBlank { StreamDefaults.generateSlug(movie.title) })
        obj.put("posterUrl", movie.posterUrl.trim())
        obj.put("type", movie.type.value)
        obj.put("year", movie.year.trim())
        obj.put("rating", movie.rating.trim().ifBlank { "UA 13+" })
        obj.put("badgeText", movie.badgeText.trim())
        // Entries are trimmed, empties dropped and duplicates removed, keeping the first
        // occurrence. For example, [" a", "a", ""] becomes ["a"].
        obj.put("categories", JSONArray(movie.categories.map { it.trim() }.filter { it.isNotEmpty() }.distinct()))
        obj.put("tags", JSONArray(movie.tags.map { it.trim() }.filter { it.isNotEmpty() }.distinct()))
        obj.put("description", movie.description.trim())
        obj.put("duration", movie.duration.trim())
        obj.put("videoUrl", movie.videoUrl.trim())
        obj.put("episodes", JSONArray().apply {
            // Episodes are written in sortedEpisodes order, with season and episode clamped to at
            // least 1, as parseEpisodes also does.
            movie.sortedEpisodes.forEach { item ->
                put(
                    JSONObject().apply {
                        put("season", item.season.coerceAtLeast(1))
                        put("episode", item.episode.coerceAtLeast(1))
                        put("title", item.title.trim())
                        put("duration", item.duration.trim())
                        put("videoUrl", item.videoUrl.trim())
                    }
                )
            }
        })
        obj.put("createdAt", movie.createdAt)
        return obj
    }

    /**
     * Reads a list from an array, a keyed object or a comma-separated string. Other values,
     * including null, give an empty list. Blank entries are always dropped.
     */
    private fun parseStringList(raw: Any?): List<String> {
        return when (raw) {
            is JSONArray -> buildList {
                for (i in 0 until raw.length()) {
                    val value = raw.optString(i, "").trim()
                    if (value.isNotEmpty()) add(value)
                }
            }
            is JSONObject -> {
                // Numeric keys give the position; other keys are placed after them from index 1000 on.
                val pairs = mutableListOf<Pair<Int, String>>()
                var fallbackIndex = 1000
                val keys = raw.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = raw.optString(key, "").trim()
                    if (value.isNotEmpty()) {
                        // For keys "2", "x" and "0", the pairs are (2, …), (1000, …) and (0, …),
                        // so the sorted order is "0", "2", "x". Non-numeric keys keep the order in
                        // which keys() returns them.
                        pairs.add((key.toIntOrNull() ?: fallbackIndex++) to value)
                    }
                }
                pairs.sortedBy { it.first }.map { it.second }
            }
            is String -> raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }
    }

    private fun parseEpisodes(raw: Any?): List<EpisodeItem> {
        val episodes = mutableListOf<EpisodeItem>()
        fun addEpisode(obj: JSONObject?) {
            if (obj == null) return
            val season = parseIntFlexible(obj.opt("season"), 1).coerceAtLeast(1)
            // An entry without a usable number gets the count of episodes parsed so far plus one,
            // so the third such entry with no number becomes 3.
            val episode = parseIntFlexible(obj.opt("episode"), episodes.size + 1).coerceAtLeast(1)
            val title = obj.optString("title", "Episode $episode").trim().ifBlank { "Episode $episode" }
            val duration = obj.optString("duration", "").trim()
            val url = obj.optString("videoUrl", "").trim()
            episodes.add(
                EpisodeItem(
                    season = season,
                    episode = episode,
                    title = title,
                    duration = duration,
                    videoUrl = url
                )
            )
        }

        when (raw) {
            is JSONArray -> {
                for (i in 0 until raw.length()) addEpisode(raw.optJSONObject(i))
            }
            is JSONObject -> {
                // Keys are sorted as strings, so "10" comes before "2". This only affects the
                // fallback numbering, because the result is sorted again below.
                raw.keys().asSequence().toList().sorted().forEach { key ->
                    addEpisode(raw.optJSONObject(key))
                }
            }
        }
        // Orders episodes by season, then by episode number. Entries with equal numbers keep their
        // parse order.
        return episodes.sortedWith(compareBy<EpisodeItem>({ it.season }, { it.episode }))
    }

    /**
     * Number values are truncated by toInt, so 2.7 becomes 2. A string such as "2.0" fails
     * toIntOrNull and falls back.
     */
    private fun parseIntFlexible(raw: Any?, fallback: Int): Int {
        return when (raw) {
            is Number -> raw.toInt()
            is String -> raw.trim().toIntOrNull() ?: fallback
            else -> fallback
        }
    }

    /**
     * String values are not trimmed here, so " 5" fails toLongOrNull and yields 0.
     */
    private fun parseTimestamp(obj: JSONObject, key: String): Long {
        val value = obj.opt(key)
        return when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    /**
     * Holds a user's role, display name and avatar URL together as one value.
     */
    data class RemoteUserProfile(
        val role: UserRole,
        val displayName: String,
        val avatarUrl: String
    )
}
