package com.example.services

import android.net.Uri
import com.example.models.ActiveCallSession
import com.example.models.AnonymousVisitorItem
import com.example.models.CallType
import com.example.models.CategoryItem
import com.example.models.CommunityCommentItem
import com.example.models.CommunityPollVote
import com.example.models.CommunityPostItem
import com.example.models.CommunityReplyItem
import com.example.models.EpisodeItem
import com.example.models.MediaType
import com.example.models.MovieItem
import com.example.models.MovieRequestItem
import com.example.models.RequestStatus
import com.example.models.SignupChatMessage
import com.example.models.SignupRequestStatus
import com.example.models.SignupRequestTicket
import com.example.models.SocialPopupConfig
import com.example.models.StaffChatMessage
import com.example.models.StaffGroupRoom
import com.example.models.StreamDefaults
import com.example.models.SupportChatMessage
import com.example.models.SupportChatThread
import com.example.models.TagItem
import com.example.models.TeamDirectSummary
import com.example.models.UserAccountItem
import com.example.models.UserRole
import java.io.IOException
import java.util.Locale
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
    private val baseUrl: String = System.getProperty("app.database.url", "https://app-rtdb.example"),
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectionPool(ConnectionPool(6, 5, TimeUnit.MINUTES))
        .retryOnConnectionFailure(true)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
) {

    private companion object {
        /**
         * Text is trimmed before it is cut to this length, so surrounding whitespace never counts
         * toward the limit.
         */
        const val COMMENT_MAX_LEN = 600

        /**
         * Caps how many UTF-16 chars of a trimmed emoji are stored, so "👍" (two chars) fits at
         * most four times.
         */
        private const val REACTION_ALLOWED_CHARS = 8

        private const val STAFF_CHAT_GROUPS_PATH = "staff_groups"
        private const val STAFF_GROUP_MESSAGES_PATH = "staff_group_messages"
        /**
         * deleteStaffGroup refuses this id, and fetchStaffChatMessages reads it when no group is
         * given.
         */
        private const val DEFAULT_STAFF_GROUP_ID = "main_staff_room"
    }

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

        return items.sortedWith(FetchMoviesCreatedComparator())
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

    /*
     * Reads and writes category and tag records as JSON under the categories and tags paths of a
     * Firebase Realtime Database. Fetches turn each child entry into a model, skip entries without a
     * usable name, and return a sorted list. Adds POST a trimmed payload and return the response's
     * name field. Deletes address a node by its sanitized key. Seeding compares against the list it is
     * given, so it should receive the current fetched categories.
     */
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
        return items.sortedWith(FetchCategoriesOrderComparator())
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
        return items.sortedWith(FetchTagsNameComparator())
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

    /*
     * Reads and writes movie requests under the "requests" path and seeds default tags, all through
     * one JSON request helper. Fetching turns each child object into a MovieRequestItem with fallbacks
     * for missing fields and sorts it newest first. Posting, patching and deleting build JSON bodies
     * from trimmed, length-capped text before sending. Tag seeding needs the currently loaded tags
     * passed in first.
     */
    suspend fun seedDefaultTags(
        existing: List<TagItem>,
        authToken: String?,
    ) {
        // Both sides are lowercased, so an existing "Drama" stops a default "drama"; repeats
        // inside the defaults are not filtered, because this set is never updated.
        val existingLabels = existing.map { it.name.lowercase() }.toSet()
        StreamDefaults.DEFAULT_TAGS.forEach { tag ->
            if (tag.lowercase() !in existingLabels) {
                addTag(tag, authToken)
            }
        }
    }

    suspend fun fetchRequests(): List<MovieRequestItem> {
        val raw = executeJson(path = "requests")
        val out = mutableListOf<MovieRequestItem>()
        forEachJsonEntry(raw) { key, value ->
            val obj = value as? JSONObject ?: return@forEachJsonEntry
            // ifBlank also catches a stored empty or whitespace name, which optString's default
            // would pass through.
            val name = obj.optString("name", "Guest").ifBlank { "Guest" }
            val request = obj.optString("message", "").trim()
            val status = RequestStatus.fromRaw(obj.optString("status", "pending"))
            val adminReply = obj.optString("adminReply", "").trim()
            val createdAt = parseTimestamp(obj, "createdAt")
            out += MovieRequestItem(
                id = key,
                name = name,
                message = request,
                status = status,
                adminReply = adminReply,
                createdAt = createdAt,
            )
        }
        // Descending order puts newest first, so createdAt 2000 comes before 1000.
        return out.sortedWith(FetchRequestsCreatedComparator())
    }

    suspend fun postRequest(name: String, message: String): String {
        // A whitespace-only name trims to empty and becomes "Anonymous Viewer".
        val cleanName = name.trim().take(60).ifBlank { "Anonymous Viewer" }
        val cleanMessage = message.trim().take(600)
        // require throws IllegalArgumentException, so an empty message never reaches the network.
        require(cleanMessage.isNotEmpty()) { "Please enter a movie title or message" }

        val payload = JSONObject().apply {
            put("name", cleanName)
            put("message", cleanMessage)
            put("status", RequestStatus.PENDING.value)
            put("adminReply", "")
            // The client clock sets createdAt, which fetchRequests later sorts on.
            put("createdAt", System.currentTimeMillis())
        }
        val postRaw = executeJson(
            path = "requests",
            method = "POST",
            body = payload.toString(),
        )
        val response = JSONObject(postRaw)
        // A Firebase REST push reply carries the generated child key under "name"; an empty string
        // is returned if it is absent.
        return response.optString("name", "")
    }

    suspend fun updateRequest(
        id: String,
        status: RequestStatus,
        adminReply: String,
        authToken: String? = null,
    ) {
        val safeId = sanitizeNodeKey(id)
        val payload = JSONObject().apply {
            put("status", status.value)
            // The reply is trimmed and capped at 600 characters, the same cap used for messages.
            put("adminReply", adminReply.trim().take(600))
        }
        executeJson(
            path = "requests/$safeId",
            method = "PATCH",
            body = payload.toString(),
            authToken = authToken,
        )
    }

    suspend fun deleteRequest(id: String, authToken: String? = null) {
        val safeId = sanitizeNodeKey(id)
        executeJson(
            path = "requests/$safeId",
            method = "DELETE",
            authToken = authToken,
        )
    }

    // Returns the trimmed URL if it is a safe http(s) URL, otherwise an empty string.
    private fun sanitizeSafeUrl(raw: String?): String {
        val value = raw?.trim().orEmpty()
        // Null and whitespace-only input return early, so the parser only sees non-empty text.
        if (value.isEmpty()) return ""
        return value.takeIf { VideoSourceParser.isSafeHttpUrl(it) } ?: ""
    }

    /*
     * Reads and writes user records under the users node through executeJson, keying each record by a
     * sanitized uid. Profile reads fall back to defaults when the request or parsing fails, and take a
     * name from the e-mail's local part when none is stored. Writes send PATCH bodies stamped with the
     * current time. The listing parses every child record, skips records without an e-mail and orders
     * the rest by role rank, then by e-mail.
     */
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
        // A role missing from roleRank ranks 5, after every ranked role; ties are broken by plain
        // string order of e-mail.
        return list.sortedWith(
            FetchAllUsersRoleComparator(roleRank).thenBy { it.email }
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

    /*
     * Writes user profile changes to the Realtime Database. Each method turns a key into a path with
     * sanitizeNodeKey, builds a JSONObject body and passes the path, HTTP verb, body and authToken to
     * executeJson. PATCH is used so that only the named fields change. The delete and sync methods
     * wrap their secondary requests in runCatching, so failures in those requests are swallowed.
     */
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

    /*
     * Reads, writes and votes on community posts stored under the community_posts node of the realtime
     * database. fetchCommunityPosts pulls the whole node through executeJson and turns each child into
     * a CommunityPostItem, using parsePollOptions and parsePollVotes for the poll fields, then sorts
     * the list. saveCommunityPost builds a trimmed, length-capped JSON payload and either POSTs it as
     * a new post or PATCHes an existing one. voteCommunityPoll PUTs one vote per voter under the
     * post's pollVotes child. Ids from callers pass through sanitizeNodeKey before they become path
     * segments.
     */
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
                    likedByUids = parseLikesSet(obj.opt("likes")),
                    comments = parseComments(obj.opt("comments")),
                    pollQuestion = pollQuestion,
                    pollOptions = pollOptions,
                    pollVotes = pollVotes
                )
            )
        }

        // Pinned posts first, then newest first
        return items.sortedWith(
            FetchCommunityPostsCreatedComparator(FetchCommunityPostsPinnedComparator())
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
                    val keys = raw.keys().asSequence().toList().sortedWith(ParsePollOptionsNumericKeyComparator())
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
        val createdAt = if (post.createdAt > 0L) post.createdAt else System.currentTimeMillis()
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
            put("createdAt", createdAt)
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

    /*
     * Builds Realtime Database paths under community_posts from caller-supplied ids, passing each id
     * through sanitizeNodeKey before putting it in a path, then hands the path, HTTP method, optional
     * JSON body and auth token to executeJson. Likes are stored as a uid-to-true map on the post.
     * Comments are pushed under the post, and replies are pushed under their parent comment, so
     * deleting a node also removes everything nested beneath it. Comment and reply payloads carry the
     * same author fields and timestamp.
     */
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

    /*
     * Converts JSON objects keyed by id into community comment and reply lists, and creates and reads
     * signup request tickets stored under signup_requests/<code>. Every ticket method first passes the
     * code through requireSafeCodeKey, so the path segment is trimmed, upper-cased and format-checked
     * before any request is built. Comment parsing drops entries that are not objects or have blank
     * text and resolves each author's role. It nests replies parsed by the same rules, and both levels
     * come back sorted by createdAt.
     */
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
        }.sortedWith(ParseCommentsCreatedComparator()).toList()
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
        }.sortedWith(ParseRepliesCreatedComparator()).toList()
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
            path = "signup_requests/$safeCode",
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
            path = "signup_requests/$safeCode",
            authToken = authToken
        ).trim()
        // A missing record comes back as empty text or the literal null, both mapped to null;
        // unparseable JSON also returns null instead of throwing.
        if (raw.isEmpty() || raw == "null") return null
        val obj = runCatching { JSONObject(raw) }.getOrElse { return null }
        return parseSignupTicket(code = safeCode, obj = obj)
    }

    suspend fun fetchAllSignupTickets(authToken: String? = null): List<SignupRequestTicket> {
        val raw = executeJson(
            method = "GET",
            path = "signup_requests",
            authToken = authToken
        )
        val tickets = mutableListOf<SignupRequestTicket>()
        // Entries whose value is not an object are skipped, and each key becomes that ticket's
        // code.
        forEachJsonEntry(raw) { codeKey, value ->
            val obj = value as? JSONObject ?: return@forEachJsonEntry
            tickets += parseSignupTicket(code = codeKey, obj = obj)
        }
        // Oldest first; tickets created in the same millisecond are ordered by code descending, so
        // code B comes before code A.
        return tickets.sortedWith(
            compareBy<SignupRequestTicket> { it.createdAt }
                .thenByDescending { it.code }
        )
    }

    /*
     * Records chat messages and status changes for signup requests under the path
     * signup_requests/<code>, with every write going through executeJson. Sending a message POSTs it
     * to the request's messages list, then PATCHes the request node with the code, a timestamp and the
     * sender side's last-seen time. A status update PATCHes the node first and then reuses the message
     * path to post an admin notice.
     */
    /**
     * Posts a chat message to a signup request and refreshes the request's metadata.
     * Returns the pushed message key, or an empty string if the response can't be parsed.
     */
    suspend fun sendSignupChatMessage(
        code: String,
        text: String,
        isFromAdmin: Boolean,
        senderName: String,
        senderRole: UserRole,
        senderAvatarUrl: String,
        authToken: String?
    ): String {
        val safeCode = requireSafeCodeKey(code)
        // Trimming comes before take(600), so whitespace-only text becomes empty and is rejected
        // on the next line. A 700-character message keeps only its first 600 characters.
        val cleanText = text.trim().take(600)
        require(cleanText.isNotEmpty()) { "Message cannot be empty" }
        val now = System.currentTimeMillis()
        val payload = JSONObject().apply {
            put("text", cleanText)
            put("isFromAdmin", isFromAdmin)
            // Non-admin messages always store "Unknown", the USER role and an empty avatar,
            // whatever the caller passes. A blank admin name falls back to a fixed default.
            put("senderName", if (isFromAdmin) senderName.trim().ifBlank { "Yellow Flix" } else "Unknown")
            put("senderRole", if (isFromAdmin) senderRole.value else UserRole.USER.value)
            put("senderAvatarUrl", if (isFromAdmin) sanitizeSafeUrl(senderAvatarUrl) else "")
            put("createdAt", now)
        }
        val res = executeJson("signup_requests/$safeCode/messages", "POST", payload.toString(), authToken)

        // This patch runs only after the POST call returns.
        val metaPatch = JSONObject().apply {
            put("code", safeCode)
            put("displayName", "Unknown")
            put("updatedAt", now)
            // Only the sender side's last-seen stamp moves, and it shares the message's createdAt
            // value.
            if (isFromAdmin) {
                put("adminLastSeenAt", now)
            } else {
                put("userLastSeenAt", now)
            }
        }
        executeJson("signup_requests/$safeCode", "PATCH", metaPatch.toString(), authToken)

        // The POST response carries the generated key under "name"
        return runCatching { JSONObject(res).optString("name", "") }.getOrDefault("")
    }

    /**
     * Sets the status of a signup request and posts a best-effort admin notice into its chat.
     */
    suspend fun updateSignupTicketStatus(
        code: String,
        status: SignupRequestStatus,
        adminName: String,
        adminRole: UserRole,
        adminAvatarUrl: String,
        authToken: String?
    ) {
        val safeCode = requireSafeCodeKey(code)
        val now = System.currentTimeMillis()
        val patch = JSONObject().apply {
            put("code", safeCode)
            put("displayName", "Unknown")
            put("status", status.value)
            put("updatedAt", now)
        }
        // The status is written before the notice, so a notice failure leaves the new status in
        // place.
        executeJson("signup_requests/$safeCode", "PATCH", patch.toString(), authToken)

        // The when must cover every status, so adding a status means adding its notice here.
        val noticeText = when (status) {
            SignupRequestStatus.PENDING -> "Verification request reopened as Pending."
            SignupRequestStatus.APPROVED -> "Signup approved! Your Yellow Flix account is now being activated automatically."
            SignupRequestStatus.REJECTED -> "Your signup verification request was declined by Admin."
        }
        // A failed notice does not fail the status update
        runCatching {
            sendSignupChatMessage(safeCode, noticeText, true, adminName, adminRole, adminAvatarUrl, authToken)
        }
    }

    /*
     * Reads and writes signup tickets and support chats stored as JSON under "signup_requests/<code>"
     * and "support_chats/<id>", sending every request through executeJson with an optional auth token.
     * Each path key is validated or cleaned before it is put into a path. Writes send PATCH bodies
     * that name only the fields being changed. Reads turn raw JSON into models: parseSignupTicket uses
     * addSignupMessage to build a ticket with time-sorted messages, and support threads go through
     * parseSupportChatThread.
     */
    /**
     * Stores the uid on the ticket and sets updatedAt to now. The code is checked before the uid
     * is cleaned, so a bad code fails before any request is sent.
     */
    suspend fun linkApprovedUidToSignupTicket(
        code: String,
        uid: String,
        authToken: String?
    ) {
        val safeCode = requireSafeCodeKey(code)
        val safeUid = sanitizeNodeKey(uid)
        val patch = JSONObject().apply {
            put("approvedUid", safeUid)
            put("updatedAt", System.currentTimeMillis())
        }
        executeJson(
            path = "signup_requests/$safeCode",
            method = "PATCH",
            body = patch.toString(),
            authToken = authToken
        )
    }

    suspend fun markSignupChatSeen(
        code: String,
        isAdmin: Boolean,
        seenAt: Long,
        authToken: String? = null
    ) {
        val safeCode = requireSafeCodeKey(code)
        val patch = JSONObject().apply {
            // Each side writes its own field, so an admin marking the chat seen does not overwrite
            // the user's marker, and the reverse.
            put(if (isAdmin) "adminLastSeenAt" else "userLastSeenAt", seenAt)
        }
        executeJson("signup_requests/$safeCode", "PATCH", patch.toString(), authToken)
    }

    suspend fun deleteSignupTicket(code: String, authToken: String?) {
        val safeCode = requireSafeCodeKey(code)
        executeJson("signup_requests/$safeCode", "DELETE", null, authToken)
    }

    private fun parseSignupTicket(code: String, obj: JSONObject): SignupRequestTicket {
        val messages = mutableListOf<SignupChatMessage>()
        // Messages may be an object keyed by message id or an array. For an array, the index
        // becomes the id, so the third entry gets id "2". Any other type yields no messages.
        val raw = obj.opt("messages")
        when (raw) {
            is JSONObject -> {
                val keys = raw.keys()
                while (keys.hasNext()) {
                    val mId = keys.next()
                    val m = raw.optJSONObject(mId) ?: continue
                    messages.addSignupMessage(mId, m)
                }
            }
            is JSONArray -> {
                for (i in 0 until raw.length()) {
                    raw.optJSONObject(i)?.let { m -> messages.addSignupMessage(i.toString(), m) }
                }
            }
        }
        val createdAt = parseTimestamp(obj, "createdAt")
        // An updatedAt that is missing or not positive falls back to createdAt. For example,
        // updatedAt 0 with createdAt 1700 gives 1700.
        val updatedAt = parseTimestamp(obj, "updatedAt").takeIf { it > 0 } ?: createdAt
        // The stored code is used when it is not blank after trimming; otherwise the path key is
        // used. The display name is always "Unknown" here.
        return SignupRequestTicket(
            code = obj.optString("code", code).trim().ifBlank { code },
            displayName = "Unknown",
            status = SignupRequestStatus.fromRaw(obj.optString("status", "pending")),
            approvedUid = obj.optString("approvedUid", "").trim(),
            createdAt = createdAt,
            updatedAt = updatedAt,
            userLastSeenAt = parseTimestamp(obj, "userLastSeenAt"),
            adminLastSeenAt = parseTimestamp(obj, "adminLastSeenAt"),
            messages = messages.sortedWith(ParseSignupTicketCreatedComparator())
        )
    }

    private fun MutableList<SignupChatMessage>.addSignupMessage(
        mId: String,
        m: JSONObject
    ) {
        val text = m.optString("text", "").trim()
        // Messages that are empty or whitespace-only are dropped.
        if (text.isEmpty()) return
        val isFromAdmin = m.optBoolean("isFromAdmin", false)
        // Admin messages never carry the plain user role.
        val role = if (isFromAdmin) {
            // A missing senderRole parses as "owner". An admin message marked "user" becomes
            // OWNER.
            UserRole.fromRaw(m.optString("senderRole", "owner")).takeIf { it != UserRole.USER }
                ?: UserRole.OWNER
        } else {
            UserRole.USER
        }
        val senderName = if (isFromAdmin) {
            m.optString("senderName", "Yellow Flix").ifBlank { "Yellow Flix" }
        } else "Unknown"
        // Only admin avatars are kept, after passing through sanitizeSafeUrl. User messages get an
        // empty avatar.
        val avatar = if (isFromAdmin) sanitizeSafeUrl(m.optString("senderAvatarUrl", "")) else ""
        add(
            SignupChatMessage(
                id = mId,
                text = text,
                isFromAdmin = isFromAdmin,
                senderName = senderName,
                senderRole = role,
                senderAvatarUrl = avatar,
                createdAt = parseTimestamp(m, "createdAt")
            )
        )
    }

    // Keeps only key-safe characters and requires 3 to 90 of them.
    private fun String.requireSafeChatId(): String {
        // For example, " ab#c " becomes "abc", which has length 3 and is accepted. "a!b" becomes
        // "ab" and throws IllegalArgumentException.
        val clean = trim().replace(Regex("[^a-zA-Z0-9_-]"), "")
        require(clean.length in 3..90) { "Invalid chat ID" }
        return clean
    }

    suspend fun fetchSupportChatThread(
        chatId: String,
        authToken: String? = null
    ): SupportChatThread? {
        val safeId = chatId.requireSafeChatId()
        val raw = executeJson("support_chats/$safeId", "GET", authToken = authToken).trim()
        // A missing node comes back blank or as the literal "null". JSON that cannot be parsed
        // also returns null instead of throwing.
        if (raw.isBlank() || raw == "null") return null
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        return parseSupportChatThread(safeId, obj)
    }

    suspend fun fetchAllSupportChatThreads(authToken: String? = null): List<SupportChatThread> {
        val raw = executeJson("support_chats", "GET", authToken = authToken)
        val result = mutableListOf<SupportChatThread>()
        forEachJsonEntry(raw) { key, value ->
            val obj = value as? JSONObject ?: return@forEachJsonEntry
            val thread = parseSupportChatThread(key, obj)
            // Threads with neither messages nor last-message text are skipped.
            if (thread.messages.isNotEmpty() || thread.lastMessageText.isNotBlank()) {
                result += thread
            }
        }
        // Newest updatedAt comes first. Ties are broken by chatId, descending, so the order is
        // deterministic.
        return result.sortedWith(compareByDescending<SupportChatThread> { it.updatedAt }.thenByDescending { it.chatId })
    }

    /*
     * Builds support-chat messages and chat metadata as JSON and writes them through executeJson under
     * a support_chats path. Sending trims and caps each field, posts the message, then patches the
     * chat node with a preview and seen time. Unsending patches an existing message to blank its
     * content.
     */
    /**
     * Returns the key read from the name field of the POST response, or an empty string when that
     * response does not parse; the metadata patch is sent only after the insert call returns.
     */
    suspend fun sendSupportChatMessage(
        chatId: String,
        text: String,
        imageUrl: String = "",
        replyToText: String = "",
        replyToSender: String = "",
        isFromAdmin: Boolean,
        senderName: String,
        senderRole: UserRole,
        senderAvatarUrl: String,
        userName: String,
        userEmail: String,
        userAvatarUrl: String,
        authToken: String? = null
    ): String {
        val safeId = chatId.requireSafeChatId()
        // After trimming, a 700-character message keeps only its first 600 characters.
        val cleanText = text.trim().take(600)
        
        val cleanImage = sanitizeSafeUrl(imageUrl)

        // Whitespace-only text with no image is rejected.
        if (cleanText.isEmpty() && cleanImage.isEmpty()) {
            throw IllegalArgumentException("Message or photo cannot be empty")
        }

        // One timestamp feeds createdAt, updatedAt and the seen time, so they match exactly.
        val now = System.currentTimeMillis()
        val safeSenderName = senderName.trim().ifBlank {
            if (isFromAdmin) "Northwind Media" else "Guest"
        }.take(60)
        
        val safeSenderAvatar = sanitizeSafeUrl(senderAvatarUrl)

        val msgPayload = JSONObject().apply {
            put("text", cleanText)
            if (cleanImage.isNotEmpty()) put("imageUrl", cleanImage)
            // Reply fields are written only for non-blank replyToText; replyToSender is then
            // stored even if empty.
            if (replyToText.isNotBlank()) {
                put("replyToText", replyToText.trim().take(180))
                put("replyToSender", replyToSender.trim().take(60))
            }
            put("isFromAdmin", isFromAdmin)
            put("senderName", safeSenderName)
            put("senderRole", senderRole.value)
            put("senderAvatarUrl", safeSenderAvatar)
            put("createdAt", now)
        }

        // Insert message
        val res = executeJson("support_chats/$safeId/messages", "POST", msgPayload.toString(), authToken)

        // Patch chat metadata
        val previewText = when {
            // Text "hi" with an image gives "📷 hi"; an image alone gives "📷 Photo".
            cleanText.isNotEmpty() && cleanImage.isNotEmpty() -> "📷 $cleanText"
            cleanImage.isNotEmpty() -> "📷 Photo"
            else -> cleanText
        }
        
        val metaPatch = JSONObject().apply {
            put("chatId", safeId)
            // An admin reply leaves the stored user name, email and avatar untouched.
            if (!isFromAdmin) {
                put("userName", userName.trim().ifBlank { "Guest User" }.take(60))
                put("userEmail", userEmail.trim().take(120))
                put("userAvatarUrl", sanitizeSafeUrl(userAvatarUrl))
            }
            put("lastMessageText", previewText.take(160))
            put("lastSenderIsAdmin", isFromAdmin)
            put("updatedAt", now)
            if (isFromAdmin) {
                put("adminLastSeenAt", now)
            } else {
                put("userLastSeenAt", now)
            }
        }
        executeJson("support_chats/$safeId", "PATCH", metaPatch.toString(), authToken)

        // Key of the new message node, or empty if the response cannot be parsed
        return try {
            JSONObject(res).optString("name", "")
        } catch (e: Throwable) {
            ""
        }
    }

    suspend fun unsendSupportChatMessage(
        chatId: String,
        messageId: String,
        unsentBy: String,
        authToken: String? = null
    ) {
        val safeId = chatId.requireSafeChatId()
        val safeMsgId = sanitizeNodeKey(messageId)
        // The message node stays in place with its text and image overwritten by empty strings.
        val patchPayload = JSONObject().apply {
            put("isUnsent", true)
            put("unsentBy", unsentBy.trim().take(60))
            put("text", "")
            put("imageUrl", "")
        }
        executeJson("support_chats/$safeId/messages/$safeMsgId", "PATCH", patchPayload.toString(), authToken)
    }

    /*
     * Writes support-chat state through executeJson calls on paths under support_chats, and turns a
     * raw thread JSON object into a SupportChatThread with time-sorted SupportChatMessage entries.
     * Each write passes the chat id through requireSafeChatId, and message and reactor keys through
     * sanitizeNodeKey, before building the path. Parsing runs from parseSupportChatThread into
     * addMessageObject for each message, which calls parseReactionsMap. Thread fields that are missing
     * or blank fall back to values taken from the sorted messages.
     */
    // Support-chat members: setting and removing reactions, marking chats as seen, deleting threads,
    // and parsing reaction maps and chat threads from JSON.
    // ── Support Chat REST helpers ─────────────────────────────────────────────

    // Sets a reaction on a support chat message; a blank emoji removes the reaction instead.
    suspend fun reactToSupportChatMessage(
        chatId: String,
        messageId: String,
        reactorKey: String,
        emoji: String,
        authToken: String?
    ) {
        val safeId = chatId.requireSafeChatId()
        val safeMsgId = sanitizeNodeKey(messageId)
        val safeReactor = sanitizeNodeKey(reactorKey)
        // Whitespace-only emoji counts as blank and removes the reactor's entry. Otherwise
        // JSONObject.quote turns the trimmed, truncated text into a JSON string literal, so the
        // node holds a plain string value.
        if (emoji.isBlank()) {
            // Remove reaction
            executeJson("support_chats/$safeId/messages/$safeMsgId/reactions/$safeReactor", "DELETE", authToken = authToken)
        } else {
            // Set reaction
            executeJson("support_chats/$safeId/messages/$safeMsgId/reactions/$safeReactor",
                "PUT", JSONObject.quote(emoji.trim().take(REACTION_ALLOWED_CHARS)), authToken)
        }
    }

    // Marks a support chat as seen by a user or admin.
    suspend fun markSupportChatSeen(
        chatId: String,
        isAdmin: Boolean,
        seenAt: Long,
        authToken: String? = null
    ) {
        val safeId = chatId.requireSafeChatId()
        val patch = JSONObject().apply {
            // Only the caller's own side is written, and PATCH leaves the other seen timestamp as
            // it is.
            if (isAdmin) put("adminLastSeenAt", seenAt) else put("userLastSeenAt", seenAt)
        }
        executeJson("support_chats/$safeId", "PATCH", patch.toString(), authToken)
    }

    // Deletes a support chat thread.
    suspend fun deleteSupportChatThread(chatId: String, authToken: String) {
        val safeId = chatId.requireSafeChatId()
        // DELETE on the thread path removes its whole subtree, messages and reactions included.
        executeJson("support_chats/$safeId", "DELETE", authToken = authToken)
    }

    // Reads the reaction map from Firebase JSON for a support chat message.
    private fun parseReactionsMap(raw: Any?): Map<String, String> {
        // Anything that is not a JSON object, such as null or an array, yields an empty map.
        val obj = (raw as? JSONObject) ?: return emptyMap()
        val result = mutableMapOf<String, String>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // optString also turns non-string values into text. Blank values are dropped, so a
            // reactor key holding "" does not count as a reaction.
            val v = obj.optString(k, "").trim()
            if (v.isNotEmpty()) result[k] = v
        }
        return result
    }

    // Converts a raw Firebase support-chat thread into the in-app model.
    private fun parseSupportChatThread(chatKey: String, obj: JSONObject): SupportChatThread {
        val messages = mutableListOf<SupportChatMessage>()
        val msgRoot = obj.opt("messages")
        // Messages may arrive as a keyed object or as a JSON array; the array index becomes the
        // message id. Entries that are not objects are skipped in both cases.
        when (msgRoot) {
            is JSONObject -> {
                val msgKeys = msgRoot.keys()
                while (msgKeys.hasNext()) {
                    val msgKey = msgKeys.next()
                    val m = msgRoot.optJSONObject(msgKey) ?: continue
                    addMessageObject(messages, msgKey, m)
                }
            }
            is JSONArray -> {
                for (i in 0 until msgRoot.length()) {
                    val m = msgRoot.optJSONObject(i) ?: continue
                    addMessageObject(messages, i.toString(), m)
                }
            }
            else -> Unit
        }
        val sorted = messages.sortedWith(ParseSupportChatThreadCreatedComparator())
        val last = sorted.lastOrNull()
        // A stored createdAt of 0 or less falls back to the earliest message time, then to 0 when
        // there are no messages. updatedAt likewise falls back to the latest message time, then to
        // createdAt.
        val createdAt = parseTimestamp(obj, "createdAt").takeIf { it > 0L } ?: sorted.firstOrNull()?.createdAt ?: 0L
        val updatedAt = parseTimestamp(obj, "updatedAt").takeIf { it > 0L } ?: (last?.createdAt ?: createdAt)
        // The first non-admin message supplies the default user name when the thread has none.
        val firstUser = sorted.firstOrNull { !it.isFromAdmin }
        return SupportChatThread(
            chatId = obj.optString("chatId", chatKey).ifBlank { chatKey },
            userName = obj.optString("userName", firstUser?.senderName ?: "Guest User").ifBlank { firstUser?.senderName ?: "Guest User" },
            userEmail = obj.optString("userEmail", "").trim(),
            userAvatarUrl = sanitizeSafeUrl(obj.optString("userAvatarUrl", "")),
            lastMessageText = obj.optString(
                "lastMessageText",
                when {
                    last == null -> ""
                    last.isUnsent -> "Message unsent"
                    last.text.isNotBlank() -> last.text
                    last.imageUrl.isNotBlank() -> "📷 Photo"
                    else -> ""
                }
            ).ifBlank {
                when {
                    last == null -> ""
                    last.isUnsent -> "Message unsent"
                    last.text.isNotBlank() -> last.text
                    last.imageUrl.isNotBlank() -> "📷 Photo"
                    else -> ""
                }
            },
            lastSenderIsAdmin = if (obj.has("lastSenderIsAdmin")) {
                // An explicit field wins over the last message's flag. The fallback applies only
                // when the stored value cannot be read as a boolean.
                obj.optBoolean("lastSenderIsAdmin", last?.isFromAdmin ?: false)
            } else {
                last?.isFromAdmin ?: false
            },
            createdAt = createdAt,
            updatedAt = updatedAt,
            userLastSeenAt = parseTimestamp(obj, "userLastSeenAt"),
            adminLastSeenAt = parseTimestamp(obj, "adminLastSeenAt"),
            messages = sorted
        )
    }

    private fun addMessageObject(messages: MutableList<SupportChatMessage>, msgKey: String, m: JSONObject) {
        val isUnsent = m.optBoolean("isUnsent", false)
        val text = m.optString("text", "").trim()
        val imageUrl = sanitizeSafeUrl(m.optString("imageUrl", ""))
        // Messages with no text and no image are dropped unless unsent. Unsent ones are kept but
        // their text and image are cleared.
        if (!isUnsent && text.isEmpty() && imageUrl.isEmpty()) return
        val isFromAdmin = m.optBoolean("isFromAdmin", false)
        messages.add(
            SupportChatMessage(
                id = msgKey,
                text = if (isUnsent) "" else text,
                imageUrl = if (isUnsent) "" else imageUrl,
                isFromAdmin = isFromAdmin,
                senderName = m.optString("senderName", if (isFromAdmin) "Sample Stream" else "Guest User").ifBlank {
                    if (isFromAdmin) "Sample Stream" else "Guest User"
                },
                senderRole = if (isFromAdmin) {
                    // Admin messages never carry USER: a missing role defaults to "owner", and a
                    // USER result is replaced with OWNER.
                    UserRole.fromRaw(m.optString("senderRole", "owner")).let {
                        if (it == UserRole.USER) UserRole.OWNER else it
                    }
                } else {
                    UserRole.USER
                },
                senderAvatarUrl = sanitizeSafeUrl(m.optString("senderAvatarUrl", "")),
                createdAt = parseTimestamp(m, "createdAt"),
                isUnsent = isUnsent,
                unsentBy = m.optString("unsentBy", "").trim(),
                replyToText = m.optString("replyToText", "").trim(),
                replyToSender = m.optString("replyToSender", "").trim(),
                reactions = parseReactionsMap(m.opt("reactions"))
            )
        )
    }

    /*
     * Reads and writes JSON nodes through executeJson: the social popup config under
     * app_config/social_popup, and one node per anonymous visitor under anonymous_users. Fetching
     * turns missing, empty or unparsable data into defaults instead of failing. Saving checks and
     * clamps every field before the single PUT, then returns exactly what it wrote. Visitor keys
     * always go through sanitizeNodeKey, and a key that ends up blank sends no request at all.
     * staffMessagesPath maps a group id either to the shared staff chat or to a per-group node.
     */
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
        return items.sortedWith(FetchAnonymousVisitorsLastSeenComparator())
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

    /*
     * Lists, creates and deletes staff group rooms and reads a group's message history through
     * executeJson, turning JSON objects into StaffGroupRoom and StaffChatMessage models. Group records
     * sit under one path and each group's messages under a second path keyed by the same id, so
     * deleting a group takes two requests. Every call forwards the optional auth token. Parsing skips
     * entries that are not JSON objects or that lack required content instead of failing, and the
     * default room is built locally rather than read from the group list.
     */
    /**
     * Fetches the staff-only groups. The default room is always first; any
     * extra groups created via [createStaffGroup] follow, newest first.
     */
    suspend fun fetchStaffGroups(authToken: String? = null): List<StaffGroupRoom> {
        val main = StaffGroupRoom() // default Staff Group room
        // A failed request is swallowed here and an empty body is passed on, so the failure is not
        // rethrown to the caller.
        val raw = try { executeJson(STAFF_CHAT_GROUPS_PATH, "GET", authToken = authToken) } catch (_: Throwable) { "" }
        val extras = mutableListOf<StaffGroupRoom>()
        forEachJsonEntry(raw) { key, value ->
            val obj = (value as? JSONObject) ?: return@forEachJsonEntry
            val name = obj.optString("name", "").trim()
            // Entries whose trimmed name is blank are dropped entirely.
            if (name.isEmpty()) return@forEachJsonEntry
            extras.add(
                StaffGroupRoom(
                    id = key,
                    name = name,
                    description = obj.optString("description", "").trim(),
                    createdByUid = obj.optString("createdByUid", "").trim(),
                    createdByName = obj.optString("createdByName", "Owner").trim().ifBlank { "Owner" },
                    createdAt = parseTimestamp(obj, "createdAt")
                )
            )
        }
        // The default room always comes first; extras with createdAt 100 and 300 give the order
        // main, 300, 100.
        return listOf(main) + extras.sortedWith(FetchStaffGroupsCreatedComparator())
    }

    /** Creates a new staff-only group room. Returns the created group. */
    suspend fun createStaffGroup(
        name: String,
        description: String,
        createdByUid: String,
        createdByName: String,
        authToken: String? = null
    ): StaffGroupRoom {
        // The name is trimmed before the check, so a whitespace-only name throws; longer names are
        // cut to 50 characters.
        val cleanName = name.trim().take(50)
        if (cleanName.isEmpty()) throw IllegalArgumentException("Group name cannot be empty")
        val cleanDesc = description.trim().take(120)
        val ts = System.currentTimeMillis()
        val body = JSONObject().apply {
            put("name", cleanName)
            put("description", cleanDesc)
            put("createdByUid", sanitizeNodeKey(createdByUid))
            put("createdByName", createdByName.trim().take(60))
            put("createdAt", ts)
        }
        val response = executeJson(STAFF_CHAT_GROUPS_PATH, "POST", body.toString(), authToken)
        // The id comes from the "name" field of the POST reply; a reply that is not valid JSON
        // falls back to "grp_" followed by the timestamp.
        val id = try { JSONObject(response).optString("name", "") } catch (_: Throwable) { "grp_$ts" }
        // The returned room carries the caller's createdByUid and createdByName as given, not the
        // sanitized or shortened values that were sent.
        return StaffGroupRoom(
            id = id,
            name = cleanName,
            description = cleanDesc,
            createdByUid = createdByUid,
            createdByName = createdByName,
            createdAt = ts
        )
    }

    /** Deletes a staff group and all its messages. The default room cannot be deleted. */
    suspend fun deleteStaffGroup(groupId: String, authToken: String? = null) {
        // The default room id returns without any request being made.
        if (groupId == DEFAULT_STAFF_GROUP_ID) return
        val safeId = sanitizeNodeKey(groupId)
        // A failure deleting the group record propagates, and the message delete is then never
        // attempted.
        executeJson("$STAFF_CHAT_GROUPS_PATH/$safeId", "DELETE", authToken = authToken)
        // Message deletion errors are ignored, so the call still succeeds once the group record is
        // gone.
        try { executeJson("$STAFF_GROUP_MESSAGES_PATH/$safeId", "DELETE", authToken = authToken) } catch (_: Throwable) {}
    }

    /**
     * Fetches the chat history of a staff-only group, oldest first, keeping the latest 150 messages.
     */
    suspend fun fetchStaffChatMessages(groupId: String = DEFAULT_STAFF_GROUP_ID, authToken: String? = null): List<StaffChatMessage> {
            val messages = mutableListOf<StaffChatMessage>()
            val path = staffMessagesPath(groupId)
            val raw = executeJson(path, "GET", authToken = authToken)

            forEachJsonEntry(raw) { key, value ->
                val obj = (value as? JSONObject) ?: return@forEachJsonEntry
                val isUnsent = obj.optBoolean("isUnsent", false)
                val text = obj.optString("text", "").trim()
                val imageUrl = sanitizeSafeUrl(obj.optString("imageUrl", ""))
                // A message with no text and no accepted image URL is skipped unless it is unsent,
                // so unsent placeholders stay in the history.
                if (!isUnsent && text.isEmpty() && imageUrl.isEmpty()) return@forEachJsonEntry

                val senderRole = UserRole.fromRaw(obj.optString("senderRole", "staff"))
                // Plain users are shown as STAFF in the staff chat
                val safeRole = if (senderRole == UserRole.USER) UserRole.STAFF else senderRole

                messages.add(
                    StaffChatMessage(
                        id = key,
                        groupId = groupId,
                        senderUid = obj.optString("senderUid", "").trim(),
                        senderName = obj.optString("senderName", safeRole.label).trim().ifBlank { safeRole.label },
                        senderRole = safeRole,
                        senderAvatarUrl = sanitizeSafeUrl(obj.optString("senderAvatarUrl", "")),
                        text = if (isUnsent) "" else text,
                        imageUrl = if (isUnsent) "" else imageUrl,
                        createdAt = parseTimestamp(obj, "createdAt"),
                        isUnsent  = isUnsent,
                        unsentBy  = obj.optString("unsentBy", "").trim(),
                        replyToText   = obj.optString("replyToText", "").trim(),
                        replyToSender = obj.optString("replyToSender", "").trim(),
                        reactions     = parseReactionsMap(obj.opt("reactions"))
                    )
                )
            }
            // Sorting oldest first and then keeping the last 150 means that 200 stored messages
            // yield the newest 150, and the oldest 50 are dropped.
            return messages.sortedWith(FetchStaffChatMessagesCreatedComparator()).takeLast(150)
        }

    /*
     * Writes staff chat messages to a Firebase Realtime Database group and edits them later. Each call
     * builds a path from the group's messages path and a key-sanitized id, then sends one request
     * through executeJson with the optional auth token. Sending posts a new JSON message and returns
     * its generated key. Later calls use that key to mark the message unsent, set or remove one
     * reaction, or delete it. No state is kept between calls.
     */
    // ==========================================
    // STAFF CHAT
    // ==========================================
    suspend fun sendStaffChatMessage(
        groupId: String = "main_staff_room",
        senderUid: String,
        senderName: String,
        senderRole: UserRole,
        senderAvatarUrl: String,
        text: String,
        imageUrl: String = "",
        replyToText: String = "",
        replyToSender: String = "",
        authToken: String? = null
    ): String {
        // Text is trimmed, then capped at 800 characters. A message needs either non-empty text or
        // an image URL that is still non-empty after sanitizeSafeUrl, so whitespace-only text with
        // no image is rejected.
        val cleanText = text.trim().take(800)
        val cleanImage = sanitizeSafeUrl(imageUrl)
        if (cleanText.isEmpty() && cleanImage.isEmpty()) {
            throw IllegalArgumentException("Message or photo cannot be empty")
        }
        val now = System.currentTimeMillis()
        val messageObj = JSONObject().apply {
            put("senderUid", sanitizeNodeKey(senderUid))
            // A blank name falls back to the role's label, and either one is capped at 60
            // characters.
            put("senderName", senderName.trim().ifBlank { senderRole.label }.take(60))
            put("senderRole", senderRole.value)
            put("senderAvatarUrl", sanitizeSafeUrl(senderAvatarUrl))
            put("text", cleanText)
            // imageUrl is left out, not stored empty, when there is no image.
            if (cleanImage.isNotEmpty()) put("imageUrl", cleanImage)
            // The two reply fields are written only when replyToText has content, and then
            // replyToSender is stored even if it is blank.
            if (replyToText.isNotBlank()) {
                put("replyToText", replyToText.trim().take(180))
                put("replyToSender", replyToSender.trim().take(60))
            }
            // createdAt comes from the sending device's clock in epoch milliseconds.
            put("createdAt", now)
        }
        val response = executeJson(staffMessagesPath(groupId), "POST", messageObj.toString(), authToken)
        // The key of the new message, or "" if the response can't be read
        return try {
            JSONObject(response).optString("name", "")
        } catch (e: Throwable) {
            ""
        }
    }

    /** Marks a message as unsent and clears its text and image. */
    suspend fun unsendStaffChatMessage(
        groupId: String = "main_staff_room",
        messageId: String,
        unsentBy: String,
        authToken: String? = null
    ) {
        val safeId = sanitizeNodeKey(messageId)
        val patch = JSONObject().apply {
            put("isUnsent", true)
            put("unsentBy", unsentBy.trim().take(60))
            // Text and imageUrl are overwritten with empty strings rather than removed, and PATCH
            // leaves the message's other fields in place.
            put("text", "")
            put("imageUrl", "")
        }
        executeJson("${staffMessagesPath(groupId)}/$safeId", "PATCH", patch.toString(), authToken)
    }

    /** Sets the reaction emoji under reactorKey on a message, or removes it when the emoji is blank. */
    suspend fun reactToStaffChatMessage(
        groupId: String = "main_staff_room",
        messageId: String,
        reactorKey: String,
        emoji: String,
        authToken: String? = null
    ) {
        val safeMsgId = sanitizeNodeKey(messageId)
        val safeReactor = sanitizeNodeKey(reactorKey)
        val path = "${staffMessagesPath(groupId)}/$safeMsgId/reactions/$safeReactor"
        if (emoji.isBlank()) {
            executeJson(path, "DELETE", authToken = authToken)
        } else {
            // The emoji is trimmed, capped at 8 UTF-16 chars and quoted, so the body is a bare
            // JSON string value.
            executeJson(path, "PUT", JSONObject.quote(emoji.trim().take(REACTION_ALLOWED_CHARS)), authToken)
        }
    }

    /**
     * Removes the whole message node, including its reactions child. unsendStaffChatMessage
     * instead keeps the node and marks it unsent.
     */
    suspend fun deleteStaffChatMessage(
        groupId: String = "main_staff_room",
        messageId: String,
        authToken: String? = null
    ) {
        val safeId = sanitizeNodeKey(messageId)
        executeJson("${staffMessagesPath(groupId)}/$safeId", "DELETE", authToken = authToken)
    }

    /*
     * Keeps per-user summaries of direct team chats under team_dm_meta/<uid>/<roomId> in the Realtime
     * Database. Writing stores two mirrored records, one under each participant. Reading lists the
     * caller's own records, newest first. Both directions clean the uid and room keys before building
     * paths, and they stop early when a cleaned key is blank.
     */
    /**
     * Entries whose value is not a JSON object are skipped. Missing string fields become empty,
     * and a missing role falls back to "staff". Sorting on updatedAt puts a record stamped 300
     * ahead of one stamped 100.
     */
    suspend fun fetchTeamDirectSummaries(myUid: String, authToken: String? = null): List<TeamDirectSummary> {
        val uid = sanitizeNodeKey(myUid)
        if (uid.isBlank()) return emptyList()
        val raw = executeJson(
            path = "team_dm_meta/$uid",
            method = "GET",
            authToken = authToken
        )
        return buildList {
            forEachJsonEntry(raw) { roomId, any ->
                val json = any as? JSONObject ?: return@forEachJsonEntry
                // Plain users are never shown as the sender role of a team summary
                val senderRole = UserRole.fromRaw(json.optString("lastSenderRole", "staff")).let { if (it == UserRole.USER) UserRole.STAFF else it }
                add(
                    TeamDirectSummary(
                        roomId = roomId,
                        partnerUid = json.optString("partnerUid", "").trim(),
                        partnerName = json.optString("partnerName", "").trim(),
                        lastMessageText = json.optString("lastMessageText", "").trim(),
                        lastSenderUid = json.optString("lastSenderUid", "").trim(),
                        lastSenderName = json.optString("lastSenderName", "").trim(),
                        lastSenderRole = senderRole,
                        updatedAt = parseTimestamp(json, "updatedAt")
                    )
                )
            }
        }.sortedWith(FetchTeamDirectSummariesUpdatedComparator())
    }

    /**
     * Names are trimmed and then cut to 60 characters, and the message text to 180. A
     * 200-character message is therefore stored as its first 180 characters.
     */
    suspend fun updateTeamDirectSummary(
        roomId: String,
        senderUid: String,
        senderName: String,
        senderRole: UserRole,
        recipientUid: String,
        recipientName: String,
        lastMessageText: String,
        updatedAt: Long,
        authToken: String? = null
    ) {
        val cleanRoom = sanitizeNodeKey(roomId)
        val cleanSender = sanitizeNodeKey(senderUid)
        val cleanRecipient = sanitizeNodeKey(recipientUid)
        // A blank cleaned key would produce a path that points at the wrong level of the tree, so
        // nothing is written.
        if (cleanRoom.isBlank() || cleanSender.isBlank() || cleanRecipient.isBlank()) return

        val senderMeta = JSONObject().apply {
            put("partnerUid", cleanRecipient)
            put("partnerName", recipientName.trim().take(60))
            put("lastMessageText", lastMessageText.trim().take(180))
            put("lastSenderUid", cleanSender)
            put("lastSenderName", senderName.trim().take(60))
            put("lastSenderRole", senderRole.value)
            put("updatedAt", updatedAt)
        }
        // Only the partner fields differ from the sender's record: here they name the sender. The
        // last-sender fields are identical, so both sides show who wrote last.
        val recipientMeta = JSONObject().apply {
            put("partnerUid", cleanSender)
            put("partnerName", senderName.trim().take(60))
            put("lastMessageText", lastMessageText.trim().take(180))
            put("lastSenderUid", cleanSender)
            put("lastSenderName", senderName.trim().take(60))
            put("lastSenderRole", senderRole.value)
            put("updatedAt", updatedAt)
        }

        // Each side's summary is written independently; a failed write is ignored
        runCatching {
            executeJson(
                path = "team_dm_meta/$cleanSender/$cleanRoom",
                method = "PUT",
                body = senderMeta.toString(),
                authToken = authToken
            )
        }
        // This write still runs when the sender's write failed, so the two records can end up out
        // of step.
        runCatching {
            executeJson(
                path = "team_dm_meta/$cleanRecipient/$cleanRoom",
                method = "PUT",
                body = recipientMeta.toString(),
                authToken = authToken
            )
        }
    }

    /*
     * Starts a call session for a room in the realtime database, or adds the caller to the session
     * already running there. It fetches the current session first; if that session is active, it
     * writes one participant entry and a heartbeat, then returns the fetched session extended locally.
     * Otherwise it clears the room's old call signals, writes a full new session node and returns a
     * matching object. Room and peer ids are sanitized once and reused in every path.
     */
    suspend fun startOrJoinCallSession(
        roomId: String,
        title: String,
        callType: CallType,
        isGroupCall: Boolean,
        targetChatId: String,
        hostUid: String,
        hostName: String,
        hostRole: UserRole,
        peerId: String,
        peerLabel: String,
        authToken: String
    ): ActiveCallSession? {
        // These sanitized values become path segments under active_calls and call_signals, and the
        // participant key.
        val sanitizedRoomId = sanitizeNodeKey(roomId)
        val sanitizedParticipantUid = sanitizeNodeKey(peerId)
        val now = System.currentTimeMillis()

        // Any failure in fetching, not only a missing session, turns into null here, so it leads
        // to creating a new session.
        val existingSession = runCatching { fetchActiveCallSession(sanitizedRoomId, authToken) }
            .getOrNull()
            
        if (existingSession != null && existingSession.isActive) {
            // JSONObject.quote makes the label a JSON string, so "  Ana  " is sent as "Ana" in
            // quotes. This write is not wrapped, so its failure propagates to the caller.
            executeJson(
                path = "active_calls/$sanitizedRoomId/participants/$sanitizedParticipantUid",
                method = "PUT",
                body = JSONObject.quote(peerLabel.trim().take(60)),
                authToken = authToken
            )
            // Heartbeat refresh is best effort; its failure is swallowed and the join still
            // succeeds.
            runCatching {
                executeJson(
                    path = "active_calls/$sanitizedRoomId/lastHeartbeatAt",
                    method = "PUT",
                    body = now.toString(),
                    authToken = authToken
                )
            }
            // The participant is merged into the fetched copy without re-reading the node.
            return existingSession.copy(
                participants = existingSession.participants + (sanitizedParticipantUid to peerLabel)
            )
        }

        // No active session: clear stale call signals before creating a new one
        runCatching {
            // This runs only on the create path and ignores failure.
            executeJson(
                path = "call_signals/$sanitizedRoomId",
                method = "DELETE",
                authToken = authToken
            )
        }

        // startedAt and lastHeartbeatAt share the same timestamp.
        val sessionPayload = JSONObject()
        sessionPayload.put("roomId", sanitizedRoomId)
        sessionPayload.put("title", title.trim().take(80))
        sessionPayload.put("callType", callType.value)
        sessionPayload.put("isGroupCall", isGroupCall)
        sessionPayload.put("targetChatId", targetChatId.trim())
        sessionPayload.put("hostUid", hostUid.trim())
        sessionPayload.put("hostName", hostName.trim().take(60))
        sessionPayload.put("hostRole", hostRole.value)
        sessionPayload.put("status", "active")
        sessionPayload.put("startedAt", now)
        sessionPayload.put("lastHeartbeatAt", now)
        
        val participantsMap = JSONObject()
        participantsMap.put(sanitizedParticipantUid, peerLabel.trim().take(60))
        sessionPayload.put("participants", participantsMap)

        // PUT replaces the whole room node, overwriting any inactive session stored there.
        executeJson(
            path = "active_calls/$sanitizedRoomId",
            method = "PUT",
            body = sessionPayload.toString(),
            authToken = authToken
        )

        // The returned fields hold the inputs as given, while the stored ones were trimmed and
        // shortened.
        return ActiveCallSession(
            roomId = sanitizedRoomId,
            title = title,
            callType = callType,
            isGroupCall = isGroupCall,
            targetChatId = targetChatId,
            hostUid = hostUid,
            hostName = hostName,
            hostRole = hostRole,
            status = "active",
            startedAt = now,
            participants = mapOf(sanitizedParticipantUid to peerLabel)
        )
    }

    /*
     * Reads and refreshes call sessions under the active_calls node: room keys are sanitized before
     * building paths, touchCallHeartbeat writes the current millisecond time, and fetchAllActiveCalls
     * keeps only calls whose heartbeat is recent.
     */
    /**
     * Call-session functions: sending a heartbeat, fetching one active call, and listing
     * the fresh active calls.
     */
    suspend fun touchCallHeartbeat(roomId: String, authToken: String? = null) {
        val safeRoom = sanitizeNodeKey(roomId)
        val now = System.currentTimeMillis().toString()
        try {
            // Failures are swallowed, so a missed write only shows up later as a stale call.
            executeJson("active_calls/$safeRoom/lastHeartbeatAt", "PUT", now, authToken)
        } catch (_: Throwable) {
        }
    }

    suspend fun fetchActiveCallSession(roomId: String, authToken: String? = null): ActiveCallSession? {
        val safeRoom = sanitizeNodeKey(roomId)
        val raw = executeJson("active_calls/$safeRoom", "GET", authToken = authToken).trim()
        // An absent node reads back empty or as null, and both mean no session.
        if (raw.isEmpty() || raw == "null") return null
        val obj = try { JSONObject(raw) } catch (_: Throwable) { return null }
        return parseActiveCallSession(safeRoom, obj)
    }

    suspend fun fetchAllActiveCalls(authToken: String? = null): List<ActiveCallSession> {
        // A failed request becomes an empty list rather than an exception.
        val raw = runCatching { executeJson("active_calls", "GET", authToken = authToken) }.getOrDefault("")
        val out = mutableListOf<ActiveCallSession>()
        val now = System.currentTimeMillis()
        forEachJsonEntry(raw) { roomKey, value ->
            val obj = value as? JSONObject ?: return@forEachJsonEntry
            val session = parseActiveCallSession(roomKey, obj)
            // A heartbeat of zero or less falls back to startedAt; startedAt 1000 at now 30000 gives
            // age 29000, which is still fresh.
            val heartbeat = parseTimestamp(obj, "lastHeartbeatAt").takeIf { it > 0L }
                ?: session.startedAt
            // A call counts as fresh when its last heartbeat (or its start) is under 35 seconds old.
            val isFresh = heartbeat > 0L && now - heartbeat < 35000L
            if (session.isActive && session.participants.isNotEmpty() && isFresh) out.add(session)
        }
        return out.sortedWith(FetchAllActiveCallsComparator())
    }

    /*
     * Removes a peer from a call stored under REST-style JSON paths, and turns stored call JSON into
     * session objects. leaveCallSession either deletes the room's whole call and signal nodes or only
     * this peer's entries. In the second case it re-reads the session and clears the room once no one
     * else is left. Every delete goes through a local helper that swallows errors.
     */
    suspend fun leaveCallSession(
        roomId: String,
        peerId: String,
        endForEveryone: Boolean,
        authToken: String?
    ) {
        // Deletes a path with the caller's token; if that fails and a token was given, retries once without it.
        suspend fun deletePathWithFallback(path: String) {
            // runCatching only sees thrown exceptions, so a null result from executeJson counts as
            // success and is not retried; errors from either attempt never reach the caller.
            val primary = runCatching { executeJson(path, "DELETE", authToken = authToken) }
            if (primary.isFailure && !authToken.isNullOrBlank()) {
                runCatching { executeJson(path, "DELETE", authToken = null) }
            }
        }

        // Both ids are sanitized once, and the safe forms are used for every path and for the
        // participant-key comparison below.
        val safeRoomId = sanitizeNodeKey(roomId)
        val safePeerId = sanitizeNodeKey(peerId)
        if (endForEveryone) {
            deletePathWithFallback("active_calls/$safeRoomId")
            deletePathWithFallback("call_signals/$safeRoomId")
            return
        }

        deletePathWithFallback("active_calls/$safeRoomId/participants/$safePeerId")
        deletePathWithFallback("call_signals/$safeRoomId/peers/$safePeerId")
        deletePathWithFallback("call_signals/$safeRoomId/frames/$safePeerId")

        // If the fetch throws or finds no session, remaining is empty and the room is cleared.
        // With participants {a, b} and peer a leaving, remaining is {b}, so the room stays; a is
        // filtered out in case its earlier delete failed.
        val remaining = runCatching {
            fetchActiveCallSession(safeRoomId, authToken)?.participants
        }.getOrNull().orEmpty().filterKeys { it != safePeerId }
        if (remaining.isEmpty()) {
            deletePathWithFallback("active_calls/$safeRoomId")
            deletePathWithFallback("call_signals/$safeRoomId")
        }
    }
    private fun parseActiveCallSession(roomKey: String, obj: JSONObject): ActiveCallSession {
        val participants = linkedMapOf<String, String>()
        val participantsObj = obj.optJSONObject("participants")
        if (participantsObj != null) {
            val keys = participantsObj.keys()
            while (keys.hasNext()) {
                val participantId = keys.next()
                // Participants with a missing or blank name are skipped, and the linked map keeps
                // the JSON key order.
                val participantName = participantsObj.optString(participantId, "").trim()
                if (participantName.isNotEmpty()) {
                    participants[participantId] = participantName
                }
            }
        }

        // roomId falls back to roomKey when absent or blank; the other fields get fixed defaults.
        return ActiveCallSession(
            roomId = obj.optString("roomId", roomKey).ifBlank { roomKey },
            title = obj.optString("title", "Call").trim(),
            callType = CallType.fromRaw(obj.optString("callType", "audio")),
            isGroupCall = obj.optBoolean("isGroupCall", false),
            targetChatId = obj.optString("targetChatId", "").trim(),
            hostUid = obj.optString("hostUid", "").trim(),
            hostName = obj.optString("hostName", "Admin").trim(),
            hostRole = UserRole.fromRaw(obj.optString("hostRole", "owner")),
            status = obj.optString("status", "ended").trim(),
            startedAt = parseTimestamp(obj, "startedAt"),
            participants = participants
        )
    }

    /*
     * Converts between org.json objects and the MovieItem and EpisodeItem models, in both directions.
     * Parsing accepts loosely shaped data, such as lists stored as arrays, keyed objects or comma
     * strings, and numbers stored as strings, filling defaults for anything missing. Writing applies
     * the same defaults, trims text, drops empty or duplicate list entries and clamps episode numbers,
     * so a record that is parsed and then written back keeps the same shape.
     */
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
                pairs.sortedWith(ParseStringListFirstComparator()).map { it.second }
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
        return episodes.sortedWith(ParseEpisodesEpisodeComparator(ParseEpisodesSeasonComparator()))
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
