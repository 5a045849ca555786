package com.example.services

import android.net.Uri
import com.example.models.CategoryItem
import com.example.models.MovieItem
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads and writes the realtime database through its REST API over OkHttp.
 */
class FirebaseRtdbService(
    private val baseUrl: String = "https://app-rtdb.example",
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectionPool(ConnectionPool(6, 5, TimeUnit.MINUTES))
        .retryOnConnectionFailure(true)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
) {

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    private fun sanitizeNodeKey(key: String): String {
        val clean = key.trim().replace(Regex(""), "")
        if (clean.isEmpty()) throw IllegalArgumentException("Invalid Firebase node key")
        return clean
    }

    private fun runHttpCall(url: String, method: String, body: String?): Pair<Int, String> {
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Accept", "application/json")

        when (method) {
            "GET" -> requestBuilder.get()
            "DELETE" -> requestBuilder.delete()
            "PUT" -> requestBuilder.put((body ?: "{}").toRequestBody(jsonMediaType))
            "POST" -> requestBuilder.post((body ?: "{}").toRequestBody(jsonMediaType))
            "PATCH" -> requestBuilder.patch((body ?: "{}").toRequestBody(jsonMediaType))
            else -> throw IllegalArgumentException("Unsupported HTTP method: $method")
        }

        client.newCall(requestBuilder.build()).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            return response.code to responseBody
        }
    }

    private suspend fun executeJson(path: String, method: String = "GET", body: String? = null, authToken: String? = null): String = withContext(Dispatchers.IO) {
        val cleanBase = baseUrl.trimEnd(*charArrayOf())
        val endpoint = "$cleanBase/${path.trimStart(*charArrayOf())}.json"
        val primaryUrl = if (authToken.isNullOrBlank()) endpoint else "$endpoint?auth=${Uri.encode(authToken)}"

        val (primaryCode, primaryBody) = runHttpCall(primaryUrl, method, body)
        if (primaryCode in 200..299) return@withContext primaryBody

        throw IOException("Firebase RTDB error ($primaryCode): ${primaryBody.take(140)}")
    }

    private fun forEachJsonEntry(raw: String, block: (id: String, value: Any) -> Unit) {
        val trimmed = raw.trim()
        if (trimmed.isEmpty() || trimmed == "null") return

        when {
            trimmed.startsWith("[") -> {
                runCatching { JSONArray(trimmed) }.getOrNull()?.let { arr ->
                    for (i in 0 until arr.length()) {
                        if (arr.isNull(i)) continue
                        block(i.toString(), arr.opt(i) ?: continue)
                    }
                }
            }
            trimmed.startsWith("{") -> {
                runCatching { JSONObject(trimmed) }.getOrNull()?.let { obj ->
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        if (obj.isNull(key)) continue
                        block(key, obj.opt(key) ?: continue)
                    }
                }
            }
        }
    }

    suspend fun fetchMovies(): List<MovieItem> {
        val raw = executeJson(path = "movies", method = "GET")
        val items = mutableListOf<MovieItem>()

        forEachJsonEntry(raw) { id, value ->
            val obj = value as? JSONObject ?: return@forEachJsonEntry
            items += parseMovie(id = id, obj = obj)
        }

        return items.sortedByDescending { it.createdAt }
    }

    suspend fun saveMovie(movie: MovieItem, authToken: String? = null): String {
        val payload = movie.copy(createdAt = if (movie.createdAt > 0L) movie.createdAt else System.currentTimeMillis())
        val json = movieToJson(payload).toString()

        return if (movie.id.isBlank()) {
            val response = executeJson(path = "movies", method = "POST", body = json, authToken = authToken)
            JSONObject(response).optString("name", "")
        } else {
            val safeId = sanitizeNodeKey(movie.id)
            executeJson(path = "movies/$safeId", method = "PUT", body = json, authToken = authToken)
            safeId
        }
    }

    suspend fun deleteMovie(id: String, authToken: String? = null) {
        val safeId = sanitizeNodeKey(id)
        executeJson(path = "movies/$safeId", method = "DELETE", authToken = authToken)
    }

    suspend fun fetchCategories(): List<CategoryItem> {
        val raw = executeJson(path = "categories", method = "GET")
        val items = mutableListOf<CategoryItem>()
        forEachJsonEntry(raw) { id, value ->
            when (value) {
                is JSONObject -> items += CategoryItem(id = id, name = value.optString("name", id))
                is String -> items += CategoryItem(id = id, name = value)
            }
        }
        return items.sortedWith(compareBy<CategoryItem> { it.name }.thenBy { it.id })
    }

}
