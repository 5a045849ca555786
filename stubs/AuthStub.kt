/*
 * Stands in for the e-mail and password sign-in service (the shape of the Firebase Auth REST
 * API) that FirebaseAuthService calls: accounts:signUp, accounts:signInWithPassword and token
 * refresh, with accounts and refresh tokens kept in memory. The API key is not checked.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.util.UUID

private class Account(val uid: String, val email: String, val password: String, val displayName: String)

private fun newToken() = UUID.randomUUID().toString().replace("-", "")

/** Starts the sign-in stand-in on loopback; [port] 0 picks a free one. */
fun startAuthStub(port: Int = 0): HttpServer {
    val accounts = HashMap<String, Account>() // by lower-case e-mail
    val refreshTokens = HashMap<String, Account>()

    return startServer(port) { exchange ->
        val path = exchange.requestURI.path
        val text = exchange.bodyText()
        fun refuse(message: String) = exchange.replyJson(400, mapOf("error" to mapOf("code" to 400, "message" to message)))

        when (path) {
            "/v1/accounts:signUp", "/v1/accounts:signInWithPassword" -> {
                val request = parseJson(text) as? Map<*, *> ?: throw IllegalArgumentException("INVALID_JSON")
                val email = request["email"] as? String ?: ""
                val password = request["password"] as? String ?: ""
                val known = accounts[email.lowercase()]
                val account = when {
                    path.endsWith("signUp") && known != null -> return@startServer refuse("EMAIL_EXISTS")
                    // Sign-up here accepts any e-mail and password, even empty ones, and every
                    // idToken is a random hex string. Firebase Auth refuses a malformed e-mail or
                    // a password under six characters, and its idToken is a signed JWT.
                    path.endsWith("signUp") -> Account(newToken().take(28), email, password, request["displayName"] as? String ?: "")
                        .also { accounts[email.lowercase()] = it }
                    known == null -> return@startServer refuse("EMAIL_NOT_FOUND")
                    known.password != password -> return@startServer refuse("INVALID_PASSWORD")
                    else -> known
                }
                val refreshToken = newToken()
                refreshTokens[refreshToken] = account
                exchange.replyJson(200, mapOf(
                    "localId" to account.uid, "email" to account.email, "displayName" to account.displayName,
                    "idToken" to newToken(), "refreshToken" to refreshToken, "expiresIn" to "3600", "registered" to true
                ))
            }
            "/v1/token" -> {
                val form = text.split('&').filter { '=' in it }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
                if (form["grant_type"] != "refresh_token") return@startServer refuse("INVALID_GRANT_TYPE")
                val refreshToken = form["refresh_token"].orEmpty()
                val account = refreshTokens[refreshToken] ?: return@startServer refuse("INVALID_REFRESH_TOKEN")
                exchange.replyJson(200, mapOf(
                    "id_token" to newToken(), "refresh_token" to refreshToken, "expires_in" to "3600",
                    "token_type" to "Bearer", "user_id" to account.uid
                ))
            }
            else -> exchange.replyJson(404, mapOf("error" to mapOf("code" to 404, "message" to "NOT_FOUND")))
        }
    }
}
