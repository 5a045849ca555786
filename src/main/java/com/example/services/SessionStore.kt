package com.example.services

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.example.models.AuthUser
import com.example.models.PendingLocalSignup
import com.example.models.SignupRequestStatus
import com.example.models.UserRole
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps session, pending-signup and guest data in one private SharedPreferences file. Tokens and
 * signup fields go through encryptToken on write and decryptToken on read, while ids, role,
 * timestamps and flags are stored as plain values. Most writes use commit, so the value is on disk
 * when the save call returns.
 */
class SessionStore(context: Context) {
    /**
     * The application context is held rather than the one passed in, so the store does not keep a
     * shorter-lived context such as an Activity alive.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "yellow_flix_session_prefs"
        private const val KEY_UID = "uid"
        private const val KEY_EMAIL = "email"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_ID_TOKEN = "id_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_EXPIRES_AT = "expires_at_ms"
        private const val KEY_ROLE = "role"
        private const val KEY_AVATAR_URL = "avatar_url"
        private const val KEY_DEV_MODE = "developer_mode_enabled"
        private const val KEY_GUEST_CHAT_ID = "guest_support_chat_id"
        private const val KEY_GUEST_FIRST_SEEN_AT = "guest_first_seen_at"
        private const val KEY_LAST_SEEN_COMMUNITY_TS = "last_seen_community_post_ts"
        private const val KEY_LAST_SEEN_STAFF_CHAT_TS = "last_seen_staff_chat_ts"
        private const val KEY_HIDDEN_MSG_IDS = "hidden_chat_message_ids"
        private const val KEY_PENDING_CODE = "pending_signup_code"
        private const val KEY_PENDING_NAME = "pending_signup_name"
        private const val KEY_PENDING_EMAIL = "pending_signup_email"
        private const val KEY_PENDING_PASSWORD = "pending_signup_password"
        private const val KEY_PENDING_STATUS = "pending_signup_status"
        private const val KEY_PENDING_AUTO_SENT = "pending_signup_auto_sent"
        private const val KEY_PENDING_CREATED_AT = "pending_signup_created_at"

        // KEY_ALIAS names the AES key inside the Android Keystore. ENC_PREFIX and FALLBACK_PREFIX
        // tag each stored value, so decryptToken can tell which path in encryptToken wrote it.
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "yellow_flix_session_aes_key_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
        private const val ENC_PREFIX = "enc_v1:"
        private const val FALLBACK_PREFIX = "b64_v1:"
    }

    fun loadUser(): AuthUser? {
        val uid = prefs.getString(KEY_UID, null)?.trim().orEmpty()
        val email = prefs.getString(KEY_EMAIL, null)?.trim().orEmpty()
        if (uid.isEmpty() || email.isEmpty()) return null

        val idToken = decryptToken(prefs.getString(KEY_ID_TOKEN, null)).trim()
        val refreshToken = decryptToken(prefs.getString(KEY_REFRESH_TOKEN, null)).trim()
        // decryptToken returns "" on any failure. If neither token can be read back, the stored
        // session counts as absent, even though uid and email are still present.
        if (idToken.isEmpty() && refreshToken.isEmpty()) return null

        val displayName = prefs.getString(KEY_DISPLAY_NAME, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: email.substringBefore("@")
        // A missing role reads as UserRole.USER.value, and the raw role goes to UserRole.fromRaw
        // together with the email.
        val roleRaw = prefs.getString(KEY_ROLE, UserRole.USER.value)
        // Reads as 0 when no expiry was ever saved.
        val expiresAtMs = prefs.getLong(KEY_EXPIRES_AT, 0L)
        val avatarUrl = prefs.getString(KEY_AVATAR_URL, null)?.trim().orEmpty()

        return AuthUser(
            uid = uid,
            email = email,
            displayName = displayName,
            idToken = idToken,
            refreshToken = refreshToken,
            expiresAtMs = expiresAtMs,
            role = UserRole.fromRaw(roleRaw, email),
            avatarUrl = avatarUrl
        )
    }

    /**
     * Both tokens are encrypted before the write. An empty token is stored as "" with no prefix,
     * and loadUser reads that back as empty.
     */
    fun saveUser(user: AuthUser) {
        prefs.edit()
            .putString(KEY_UID, user.uid)
            .putString(KEY_EMAIL, user.email)
            .putString(KEY_DISPLAY_NAME, user.displayName)
            .putString(KEY_ID_TOKEN, encryptToken(user.idToken))
            .putString(KEY_REFRESH_TOKEN, encryptToken(user.refreshToken))
            .putLong(KEY_EXPIRES_AT, user.expiresAtMs)
            .putString(KEY_ROLE, user.role.value)
            .putString(KEY_AVATAR_URL, user.avatarUrl)
            .commit()
    }

    /**
     * Removes only the session keys and resets developer mode to false. The pending signup, guest
     * chat id, last-seen timestamps and hidden message ids all remain after this call.
     */
    fun clearUser() {
        prefs.edit()
            .remove(KEY_UID)
            .remove(KEY_EMAIL)
            .remove(KEY_DISPLAY_NAME)
            .remove(KEY_ID_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_EXPIRES_AT)
            .remove(KEY_ROLE)
            .remove(KEY_AVATAR_URL)
            .putBoolean(KEY_DEV_MODE, false)
            .commit()
    }

    fun loadDeveloperMode(): Boolean {
        return prefs.getBoolean(KEY_DEV_MODE, false)
    }

    fun saveDeveloperMode(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_DEV_MODE, enabled).commit()
    }

    fun loadLastSeenCommunityPostTs(): Long {
        return prefs.getLong(KEY_LAST_SEEN_COMMUNITY_TS, 0L)
    }

    /**
     * The stored value only moves forward. If 5000 is stored, saving 4000 or 5000 writes nothing
     * and 5000 stays.
     */
    fun saveLastSeenCommunityPostTs(timestampMs: Long) {
        val current = prefs.getLong(KEY_LAST_SEEN_COMMUNITY_TS, 0L)
        if (timestampMs > current) {
            prefs.edit().putLong(KEY_LAST_SEEN_COMMUNITY_TS, timestampMs).commit()
        }
    }

    fun loadLastSeenStaffChatTs(): Long {
        return prefs.getLong(KEY_LAST_SEEN_STAFF_CHAT_TS, 0L)
    }

    /**
     * Same forward-only rule as the community timestamp, kept under its own key.
     */
    fun saveLastSeenStaffChatTs(timestampMs: Long) {
        val current = prefs.getLong(KEY_LAST_SEEN_STAFF_CHAT_TS, 0L)
        if (timestampMs > current) {
            prefs.edit().putLong(KEY_LAST_SEEN_STAFF_CHAT_TS, timestampMs).commit()
        }
    }

    // --- MESSAGE HIDING ---
    fun loadHiddenMessageIds(): Set<String> {
        // toSet gives callers their own read-only set instead of the instance returned by
        // getStringSet.
        return prefs.getStringSet(KEY_HIDDEN_MSG_IDS, emptySet())?.toSet() ?: emptySet()
    }

    /**
     * The key is trimmed first. A blank key changes nothing and returns the current set. Adding an
     * id that is already present leaves the set the same size. The return value is exactly the set
     * that was written.
     */
    fun hideMessageForMe(messageKey: String): Set<String> {
        val clean = messageKey.trim()
        if (clean.isEmpty()) return loadHiddenMessageIds()
        val current = loadHiddenMessageIds().toMutableSet()
        current.add(clean)
        // Caps the stored set at 1000 entries. With 1001 entries, toList().takeLast(1000) drops
        // the first entry in the set's iteration order.
        val trimmed = if (current.size > 1000) current.toList().takeLast(1000).toSet() else current
        prefs.edit().putStringSet(KEY_HIDDEN_MSG_IDS, trimmed).commit()
        return trimmed
    }

    /**
     * The code, status, auto-sent flag and creation time are written as plain values, while name,
     * email and password go through encryptToken.
     */
    fun savePendingSignup(pending: PendingLocalSignup) {
        prefs.edit()
            .putString(KEY_PENDING_CODE, pending.code)
            .putString(KEY_PENDING_NAME, encryptToken(pending.displayName))
            .putString(KEY_PENDING_EMAIL, encryptToken(pending.email))
            .putString(KEY_PENDING_PASSWORD, encryptToken(pending.password))
            .putString(KEY_PENDING_STATUS, pending.status.value)
            .putBoolean(KEY_PENDING_AUTO_SENT, pending.codeAutoSent)
            .putLong(KEY_PENDING_CREATED_AT, pending.createdAt)
            .commit()
    }

    /**
     * A stored code marks a pending signup as present. The method still returns null if the email
     * or the password decrypts to empty.
     */
    fun loadPendingSignup(): PendingLocalSignup? {
        val code = prefs.getString(KEY_PENDING_CODE, null)?.trim().orEmpty()
        if (code.isEmpty()) return null
        val name = decryptToken(prefs.getString(KEY_PENDING_NAME, null)).trim()
        val email = decryptToken(prefs.getString(KEY_PENDING_EMAIL, null)).trim()
        // Unlike name and email, the password is not trimmed, so any surrounding spaces are kept
        // exactly as stored.
        val password = decryptToken(prefs.getString(KEY_PENDING_PASSWORD, null))
        if (email.isEmpty() || password.isEmpty()) return null

        val status = SignupRequestStatus.fromRaw(prefs.getString(KEY_PENDING_STATUS, SignupRequestStatus.PENDING.value))
        val autoSent = prefs.getBoolean(KEY_PENDING_AUTO_SENT, false)
        // When no creation time is stored, the current time at load is used, so each call can
        // return a different value until savePendingSignup writes one.
        val createdAt = prefs.getLong(KEY_PENDING_CREATED_AT, System.currentTimeMillis())
        return PendingLocalSignup(
            code = code,
            displayName = name.ifBlank { email.substringBefore("@") },
            email = email,
            password = password,
            status = status,
            codeAutoSent = autoSent,
            createdAt = createdAt
        )
    }

    /**
     * Updates only this one flag. It does not check whether a pending signup is stored.
     */
    fun markPendingCodeAutoSent() {
        prefs.edit().putBoolean(KEY_PENDING_AUTO_SENT, true).commit()
    }

    fun updatePendingStatus(status: SignupRequestStatus) {
        prefs.edit().putString(KEY_PENDING_STATUS, status.value).commit()
    }

    /**
     * Removes every pending-signup key and leaves session and guest data untouched.
     */
    fun clearPendingSignup() {
        prefs.edit()
            .remove(KEY_PENDING_CODE)
            .remove(KEY_PENDING_NAME)
            .remove(KEY_PENDING_EMAIL)
            .remove(KEY_PENDING_PASSWORD)
            .remove(KEY_PENDING_STATUS)
            .remove(KEY_PENDING_AUTO_SENT)
            .remove(KEY_PENDING_CREATED_AT)
            .commit()
    }

    /**
     * Returns the stored guest id if there is one. Otherwise it builds "guest_" plus 12
     * characters, each drawn with SecureRandom from a 31-character alphabet, giving 31^12 possible
     * suffixes.
     */
    fun getOrCreateGuestChatId(): String {
        val existing = prefs.getString(KEY_GUEST_CHAT_ID, null)?.trim().orEmpty()
        if (existing.isNotEmpty()) return existing
        val rng = SecureRandom()
        // Lookalike characters (i, l, o, 0, 1) are left out.
        val chars = "abcdefghjkmnpqrstuvwxyz23456789"
        val suffix = CharArray(12) { chars[rng.nextInt(chars.length)] }.concatToString()
        val generated = "guest_$suffix"
        // apply updates the in-memory preferences at once, so the next call from this store
        // returns the same id; the disk write happens asynchronously.
        prefs.edit().putString(KEY_GUEST_CHAT_ID, generated).apply()
        return generated
    }

    /**
     * The first call stores the current time and later calls return that same time. Any stored
     * value of 0 or below counts as missing and gets replaced.
     */
    fun getOrCreateGuestFirstSeenAt(): Long {
        val existing = prefs.getLong(KEY_GUEST_FIRST_SEEN_AT, 0L)
        if (existing > 0L) return existing
        val now = System.currentTimeMillis()
        prefs.edit().putLong(KEY_GUEST_FIRST_SEEN_AT, now).commit()
        return now
    }

    /**
     * Loads the AES key from the Android Keystore under KEY_ALIAS. If none exists, it generates a
     * 256-bit key there, limited to GCM with no padding. Any Throwable yields null, which sends
     * encryptToken to the Base64 path and makes decryptToken return "" for enc_v1 values.
     */
    private fun getOrCreateKey(): SecretKey? {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            val existing = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
            if (existing != null) return existing

            val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            val spec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            keyGen.init(spec)
            // The newly generated key is the value of the try expression and is returned.
            keyGen.generateKey()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Empty input stays "". Otherwise the output is ENC_PREFIX, then the Base64 IV, ":", and the
     * Base64 ciphertext. If the key or the cipher fails, the UTF-8 bytes are Base64-encoded with
     * FALLBACK_PREFIX instead.
     */
    private fun encryptToken(plain: String): String {
        if (plain.isEmpty()) return ""
        val key = getOrCreateKey()
        if (key != null) {
            val encrypted = runCatching {
                val cipher = Cipher.getInstance(TRANSFORMATION)
                // No IV is passed in, so the cipher creates one at init. It is read back here
                // because decryption needs it to rebuild GCMParameterSpec.
                cipher.init(Cipher.ENCRYPT_MODE, key)
                val iv = cipher.iv
                // With GCM, doFinal returns the ciphertext with the 128-bit authentication tag
                // appended, and both are stored together.
                val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
                val ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP)
                val cipherB64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
                "$ENC_PREFIX$ivB64:$cipherB64"
            }.getOrNull()
            if (!encrypted.isNullOrEmpty()) return encrypted
        }

        // Fallback for devices/environments where keystore-backed encryption is unavailable.
        val fallback = Base64.encodeToString(plain.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return "$FALLBACK_PREFIX$fallback"
    }

    /**
     * A null or blank input gives "". The prefix chooses the decoding path.
     */
    private fun decryptToken(stored: String?): String {
        if (stored.isNullOrBlank()) return ""
        if (stored.startsWith(ENC_PREFIX)) {
            val key = getOrCreateKey() ?: return ""
            return runCatching {
                val payload = stored.removePrefix(ENC_PREFIX)
                // Base64 output has no ':', so splitting at the first colon cleanly separates the
                // IV from the ciphertext.
                val parts = payload.split(":", limit = 2)
                // runCatching is inline, so this return exits decryptToken itself with "".
                if (parts.size != 2) return ""
                val iv = Base64.decode(parts[0], Base64.NO_WRAP)
                val cipherText = Base64.decode(parts[1], Base64.NO_WRAP)
                val cipher = Cipher.getInstance(TRANSFORMATION)
                // If the key, IV or data do not match, doFinal throws, and getOrDefault turns that
                // into "".
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
                String(cipher.doFinal(cipherText), Charsets.UTF_8)
            }.getOrDefault("")
        }

        // Values that encryptToken wrote through the fallback path are plain Base64 of UTF-8
        // bytes. A malformed payload yields "".
        if (stored.startsWith(FALLBACK_PREFIX)) {
            return runCatching {
                val payload = stored.removePrefix(FALLBACK_PREFIX)
                String(Base64.decode(payload, Base64.NO_WRAP), Charsets.UTF_8)
            }.getOrDefault("")
        }

        // Values without a known prefix are returned as stored.
        return stored
    }
}
