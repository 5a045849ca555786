/*
 * Wraps the auth service's REST calls: each public suspend method builds a JSON or form body,
 * hands it to post, and turns the JSON reply into an AuthUser. post adds the API key as a query
 * parameter, runs the blocking OkHttp call on the IO dispatcher, and turns a failed or non-JSON
 * reply into an IOException. The base URLs and the key are read from system properties on every
 * call, so isConfigured can be checked before any sign-in is tried.
 */
package com.example.services

import com.example.models.AuthUser
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Signs users up and in with e-mail and password, and refreshes their tokens, through the auth
 * service's REST API over OkHttp. The setting app.auth.url points all three calls at another
 * server; app.auth.key holds the API key.
 */
class FirebaseAuthService(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
) {

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Read again on every call, so a property set later still takes effect; surrounding spaces are
     * trimmed.
     */
    private fun apiKey(): String = System.getProperty("app.auth.key", PLACEHOLDER_KEY).trim()

    /**
     * False when app.auth.key is unset, empty or equal to the placeholder default.
     */
    fun isConfigured(): Boolean {
        val apiKey = apiKey()
        return apiKey.isNotEmpty() && apiKey != PLACEHOLDER_KEY
    }

    /**
     * The e-mail is trimmed but the password is sent exactly as typed; the name comes from the
     * reply and is empty when the service returns none.
     */
    suspend fun signInWithEmailPassword(email: String, password: String): AuthUser {
        val body = JSONObject().put("email", email.trim()).put("password", password).put("returnSecureToken", true)
        val reply = post("${accountsBase()}/v1/accounts:signInWithPassword", body.toString().toRequestBody(jsonMediaType))
        return toAuthUser(reply, reply.optString("displayName", ""))
    }

    suspend fun signUpWithEmailPassword(displayName: String, email: String, password: String): AuthUser {
        val body = JSONObject().put("email", email.trim()).put("password", password)
            .put("displayName", displayName).put("returnSecureToken", true)
        val reply = post("${accountsBase()}/v1/accounts:signUp", body.toString().toRequestBody(jsonMediaType))
        // The reply's name is not used; the name the caller passed is kept.
        return toAuthUser(reply, displayName)
    }

    suspend fun refreshSession(savedUser: AuthUser): AuthUser {
        val body = FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("refresh_token", savedUser.refreshToken)
            .build()
        val reply = post("${tokenBase()}/v1/token", body)
        // Token replies use snake_case keys. A missing refresh_token keeps the saved one. An
        // expires_in of 3600 puts the expiry 3,600,000 ms after now.
        return savedUser.copy(
            idToken = reply.getString("id_token"),
            refreshToken = reply.optString("refresh_token", savedUser.refreshToken),
            expiresAtMs = System.currentTimeMillis() + reply.optLong("expires_in", 3600L) * 1000L
        )
    }

    /**
     * trimEnd drops a trailing slash, so the appended path starts with exactly one.
     */
    private fun accountsBase(): String = System.getProperty("app.auth.url", "https://identitytoolkit.googleapis.com").trimEnd('/')

    private fun tokenBase(): String = System.getProperty("app.auth.url", "https://securetoken.googleapis.com").trimEnd('/')

    /**
     * getString throws if localId or idToken is absent; the other fields fall back to empty or to
     * a lifetime of 3600 s.
     */
    private fun toAuthUser(reply: JSONObject, displayName: String) = AuthUser(
        uid = reply.getString("localId"),
        email = reply.optString("email", ""),
        displayName = displayName,
        idToken = reply.getString("idToken"),
        refreshToken = reply.optString("refreshToken", ""),
        expiresAtMs = System.currentTimeMillis() + reply.optLong("expiresIn", 3600L) * 1000L
    )

    /** A refusal throws an IOException carrying the service's error message. */
    private suspend fun post(url: String, body: RequestBody): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url.toHttpUrl().newBuilder().addQueryParameter("key", apiKey()).build())
            .header("Accept", "application/json")
            .post(body)
            .build()

        // execute blocks, which is why post runs on Dispatchers.IO; use closes the response on
        // every path.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            // A 2xx reply whose body is not JSON is treated as an error as well.
            if (response.isSuccessful && json != null) return@withContext json
            val message = json?.optJSONObject("error")?.optString("message").orEmpty()
            // The service's error.message is preferred; otherwise the message reports the HTTP
            // status code.
            throw IOException(message.ifBlank { "Firebase Auth error (${response.code})" })
        }
    }

    companion object {
        private const val PLACEHOLDER_KEY = "YOUR_FIREBASE_API_KEY"
    }
}
