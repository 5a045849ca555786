/*
 * Holds shared app constants and stateless helpers for slugs, verification codes and signup email
 * checks. Codes made by generateVerificationCode are checked with isValidVerificationCode or found
 * in text with extractVerificationCode. Both uppercase their input first, so matching ignores
 * case.
 */
package com.example.models

import java.security.SecureRandom
import java.util.Locale

object StreamDefaults {
    const val FIREBASE_PROJECT_ID = "demo-project"
    const val FIREBASE_APP_ID = "YOUR_FIREBASE_APP_ID"
    const val FIREBASE_AUTH_DOMAIN = "demo-project.firebaseapp.example"
    const val FIREBASE_DATABASE_URL = "https://demo-project-default-rtdb.firebaseio.example"
    const val FIREBASE_STORAGE_BUCKET = "demo-project.firebasestorage.example"
    const val FIREBASE_MESSAGING_SENDER_ID = "YOUR_MESSAGING_SENDER_ID"
    const val ADMIN_EMAIL = "admin@mail.example"
    const val DEFAULT_ADMIN_INSTAGRAM = "https://www.instagram.com/example_admin/"

    val COMMUNITY_POST_TAGS = listOf("Update", "Bug Fix", "New Release", "Maintenance", "Notice")
    val AGE_RATINGS = listOf("U", "UA 13+", "UA 16+", "A", "TV-MA", "NC16")
    val CATEGORY_GROUPS = listOf("Featured", "Region", "Language", "Genre", "Custom")

    val DEFAULT_CATEGORIES = listOf(
        CategoryItem("cat_home", "Home", "Featured", 0),
        CategoryItem("cat_latest", "Latest", "Featured", 1),
        CategoryItem("cat_hollywood", "Hollywood", "Region", 3),
        CategoryItem("cat_bollywood", "Bollywood", "Region", 4),
        CategoryItem("cat_south", "South", "Region", 5),
        CategoryItem("cat_korean", "Korean", "Region", 6),
        CategoryItem("cat_english", "English", "Language", 7),
        CategoryItem("cat_hindi", "Hindi", "Language", 8),
        CategoryItem("cat_tamil", "Tamil", "Language", 9),
        CategoryItem("cat_telugu", "Telugu", "Language", 10),
        CategoryItem("cat_drama", "Drama", "Genre", 11),
        CategoryItem("cat_action", "Action", "Genre", 12),
        CategoryItem("cat_thriller", "Thriller", "Genre", 13),
        CategoryItem("cat_comedy", "Comedy", "Genre", 14)
    )

    val DEFAULT_TAGS = listOf("HI", "EN", "TA", "TE", "KO", "4K", "DUAL", "HD")

    /**
     * Generated codes draw only from these letters, so they never contain digits, though both code
     * regexes accept digits.
     */
    private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ"
    private val codeRandom = SecureRandom()
    /**
     * Five characters, a dash, two characters, then the literal SANG, e.g. ABCDE-FGSANG.
     */
    private val VERIFICATION_CODE_REGEX = Regex("^[A-Z0-9]{5}-[A-Z0-9]{2}SANG$")
    private val VERIFICATION_CODE_FIND_REGEX = Regex("\\b[A-Z0-9]{5}-[A-Z0-9]{2}SANG\\b")
    /**
     * The local part is 1 to 64 characters and must start and end with a letter or digit. Only the
     * two listed domains pass.
     */
    private val ALLOWED_SIGNUP_EMAIL_REGEX = Regex("^[a-z0-9](?:[a-z0-9._-]{0,62}[a-z0-9])?@(gmail\\.com|outlook\\.com)$")

    /**
     * Example: "Hello, World 2!" loses its punctuation and its spaces become dashes, giving
     * "hello-world-2". Input with no letters or digits, such as "!!!", yields "untitled".
     */
    fun generateSlug(title: String): String {
        return title
            .trim()
            .lowercase(Locale.US)
            .replace(Regex("[^a-z0-9\\s-]"), "")
            .replace(Regex("[\\s_-]+"), "-")
            .trim('-')
            .ifBlank { "untitled" }
    }

    /**
     * Each of the seven random characters is an independent SecureRandom pick from 24 letters.
     */
    fun generateVerificationCode(): String {
        val first = buildString {
            repeat(5) { append(CODE_ALPHABET[codeRandom.nextInt(CODE_ALPHABET.length)]) }
        }
        val middle = buildString {
            repeat(2) { append(CODE_ALPHABET[codeRandom.nextInt(CODE_ALPHABET.length)]) }
        }
        return "$first-${middle}SANG"
    }

    fun isValidVerificationCode(raw: String): Boolean {
        // " abcde-fgsang " is valid here, because the input is trimmed and uppercased first.
        return VERIFICATION_CODE_REGEX.matches(raw.trim().uppercase(Locale.US))
    }

    fun extractVerificationCode(text: String): String? {
        // Returns the first match from the uppercased text, or null if there is none.
        return VERIFICATION_CODE_FIND_REGEX.find(text.uppercase(Locale.US))?.value
    }

    fun isAllowedSignupEmail(rawEmail: String): Boolean {
        val clean = rawEmail.trim().lowercase(Locale.US)
        if (clean.contains("..")) return false
        return ALLOWED_SIGNUP_EMAIL_REGEX.matches(clean)
    }
}
