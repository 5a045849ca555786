/*
 * Reads and writes category and tag records as JSON under the categories and tags paths of a
 * Firebase Realtime Database. Fetches turn each child entry into a model, skip entries without a
 * usable name, and return a sorted list. Adds POST a trimmed payload and return the response's
 * name field. Deletes address a node by its sanitized key. Seeding compares against the list it is
 * given, so it should receive the current fetched categories.
 */
package com.example.services

import com.example.models.CategoryItem
import com.example.models.StreamDefaults
import com.example.models.TagItem
import java.util.Locale
import org.json.JSONObject

object FirebaseRtdbService {

    // ----------------- CATEGORIES -----------------

    suspend fun fetchCategories(): List<CategoryItem> {
        val raw = executeJson("categories")
        val items = mutableListOf<CategoryItem>()
        forEachJsonEntry(raw) { id, value ->
            val obj = value as? JSONObject ?: return@forEachJsonEntry
            val name = obj.optString("name", "").trim()
            if (name.isEmpty()) return@forEachJsonEntry
            // Entries without a group fall back to "Genre", without an order to 99.
            val group = obj.optString("group", "Genre").ifBlank { "Genre" }
            val order = obj.optInt("order", 99)
            items.add(CategoryItem(id, name, group, order))
        }
        // The sort is stable, so categories with equal order keep the order they were visited in;
        // for example, two entries defaulted to 99 both land after one with order 5.
        return items.sortedBy { it.order }
    }

    suspend fun addCategory(name: String, group: String, order: Int, authToken: String? = null): String {
        val payload = JSONObject().apply {
            put("name", name.trim())
            // This uses the same Genre fallback as fetchCategories, so a blank group is stored as
            // Genre rather than as an empty string.
            put("group", group.trim().ifBlank { "Genre" })
            put("order", order)
        }
        val response = executeJson("categories", "POST", payload.toString(), authToken)
        // This returns an empty string when the response has no name field.
        return JSONObject(response).optString("name", "")
    }

    suspend fun deleteCategory(id: String, authToken: String? = null) {
        val deleteId = sanitizeNodeKey(id)
        executeJson("categories/$deleteId", "DELETE", authToken = authToken)
    }

    suspend fun seedDefaultCategories(existing: List<CategoryItem>, authToken: String? = null) {
        // Lowercasing with Locale.ROOT keeps the comparison independent of the device locale.
        val existingLower = existing.map { it.name.lowercase(Locale.ROOT) }.toSet()
        for (cat in StreamDefaults.DEFAULT_CATEGORIES) {
            if (cat.name.lowercase(Locale.ROOT) !in existingLower) {
                addCategory(cat.name, cat.group, cat.order, authToken)
            }
        }
    }

    // ----------------- TAGS -----------------

    suspend fun fetchTags(): List<TagItem> {
        val raw = executeJson("tags")
        val items = mutableListOf<TagItem>()
        forEachJsonEntry(raw) { id, value ->
            // A tag is stored either as an object with a name or as a plain string.
            val name = when (value) {
                is JSONObject -> value.optString("name", "").trim()
                is String -> value.trim()
                else -> ""
            }
            if (name.isNotEmpty()) {
                items.add(TagItem(id, name))
            }
        }
        // The sort is case-sensitive, so "Zed" sorts before "apple".
        return items.sortedBy { it.name }
    }

    suspend fun addTag(name: String, authToken: String? = null): String {
        val payload = JSONObject().apply { put("name", name.trim()) }
        val response = executeJson("tags", "POST", payload.toString(), authToken)
        return JSONObject(response).optString("name", "")
    }

    suspend fun deleteTag(id: String, authToken: String? = null) {
        val deleteId = sanitizeNodeKey(id)
        executeJson("tags/$deleteId", "DELETE", authToken = authToken)
    }
}
