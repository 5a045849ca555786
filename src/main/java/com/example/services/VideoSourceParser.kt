/*
 * Sorts trimmed user input into a ParsedVideoSource: DirectNative for media file URLs,
 * EmbedWebView for iframe snippets, YouTube, Google Drive and other http(s) pages, and Invalid
 * otherwise. parse is the entry point; it calls isSafeHttpUrl to allow only http or https with a
 * host, then tries the extractors in a fixed order. buildSafeIframeHtml takes an EmbedWebView's
 * URL and referrer policy and wraps them in a full-screen HTML page. The only shared state is
 * immutable regexes and lists.
 */
package com.example.services

import android.net.Uri
import com.example.services.ParsedVideoSource.DirectNative
import com.example.services.ParsedVideoSource.EmbedWebView
import com.example.services.ParsedVideoSource.Invalid
import java.util.Locale

object VideoSourceParser {

    /**
     * Allow-list for referrer policies; any other value becomes "origin-when-cross-origin" in both
     * parse and buildSafeIframeHtml.
     */
    private val ALLOWED_REFERRER_POLICIES = setOf(
        "origin-when-cross-origin",
        "strict-origin-when-cross-origin",
        "no-referrer",
        "origin",
        "same-origin"
    )

    // Regex to extract raw <iframe> src attribute (case-insensitive, handles double, single, or no quotes)
    private val IFRAME_SRC_REGEX = Regex(
        "<iframe\\b[^>]*?\\bsrc\\s*=\\s*(?:\"([^\"]+)\"|'([^']+)'|([^\\s>]+))",
        setOf(RegexOption.IGNORE_CASE)
    )

    // Regex to extract custom referrerpolicy=... attribute
    private val IFRAME_REFERRER_REGEX = Regex(
        "\\breferrerpolicy\\s*=\\s*(?:\"([^\"]+)\"|'([^']+)'|([^\\s>]+))",
        setOf(RegexOption.IGNORE_CASE)
    )

    // File extensions played by the native player
    private val DIRECT_MEDIA_EXTENSIONS = listOf(".mp4", ".webm", ".m3u8", ".mkv", ".mov")

    /**
     * Validates that a string contains a safe http or https URL and has a valid host.
     * Rejects malformed strings or blank URIs.
     */
    fun isSafeHttpUrl(rawUrl: String): Boolean {
        val trimmed = rawUrl.trim()
        if (trimmed.isEmpty()) return false
        // A parse exception gives false rather than propagating.
        val uri = runCatching { Uri.parse(trimmed) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.US) ?: return false
        val host = uri.host?.trim() ?: ""
        return (scheme == "https" || scheme == "http") && host.isNotEmpty()
    }

    /**
     * Classifies user input as an iframe embed, a direct media URL, a web embed, or invalid.
     */
    fun parse(rawInput: String): ParsedVideoSource {
        val input = rawInput.trim()
        if (input.isEmpty()) return ParsedVideoSource.Invalid("No video source provided")

        // Input containing "<iframe" anywhere takes this path, even with other text around it, and
        // only the first iframe's src is read.
        if (input.contains("<iframe", ignoreCase = true)) {
            val srcMatch = IFRAME_SRC_REGEX.find(input)
            // The three groups are the double-quoted, single-quoted and unquoted forms; groups
            // that did not take part are empty, so the first non-blank one is the value that
            // matched.
            val rawEmbedUrl = srcMatch?.groupValues?.drop(1)?.firstOrNull { it.isNotBlank() }?.trim()
                ?: return Invalid("Could not find iframe src URL")

            // Handle protocol-relative iframe source URLs (e.g., "//www.youtube.com/...")
            val normalizedEmbedSrc = if (rawEmbedUrl.startsWith("//")) "https:$rawEmbedUrl" else rawEmbedUrl

            if (!isSafeHttpUrl(normalizedEmbedSrc)) {
                return Invalid("Blocked unsafe embed URL scheme")
            }

            // Check referrer policy
            val refMatch = IFRAME_REFERRER_REGEX.find(input)
            // Searched over the whole input, not just the iframe tag, and lowercased before the
            // allow-list check: "No-Referrer" is kept as "no-referrer", while "unsafe-url" falls
            // back to the default.
            val rawRefPolicy = refMatch?.groupValues?.drop(1)?.firstOrNull { it.isNotBlank() }?.trim()?.lowercase(Locale.US)
            val cleanRefPolicy = if (rawRefPolicy != null && ALLOWED_REFERRER_POLICIES.contains(rawRefPolicy)) {
                rawRefPolicy
            } else {
                "origin-when-cross-origin"
            }

            // Guess a clean title
            val host = runCatching { Uri.parse(normalizedEmbedSrc).host }.getOrNull()?.removePrefix("www.")?.takeIf { it.isNotBlank() } ?: "Iframe Embed"
            
            return EmbedWebView(normalizedEmbedSrc, cleanRefPolicy, "Embed • $host")
        }

        if (!isSafeHttpUrl(input)) {
            return Invalid("Only http:// or https:// URLs and <iframe> embeds are allowed")
        }

        val inputUri = Uri.parse(input)
        val host = inputUri.host?.lowercase(Locale.US) ?: ""
        // Lowercased so that ".../clip.MP4" matches ".mp4"; because only the path is tested, a
        // query string does not hide the extension.
        val path = inputUri.path?.lowercase(Locale.US) ?: ""

        // 1. Check direct media extensions
        val matchedDirectExt = DIRECT_MEDIA_EXTENSIONS.find { path.endsWith(it) }
        if (matchedDirectExt != null || input.lowercase(Locale.US).contains(".m3u8?") || input.lowercase(Locale.US).contains(".mp4?")) {
            val isHls = matchedDirectExt == ".m3u8" || input.lowercase(Locale.US).contains(".m3u8")
            // Examples: ".../a.m3u8" gives "Native HLS (.m3u8)" and ".../a.webm" gives "Native
            // Video (WEBM)"; a match found only through ".mp4?" has no extension, so it is
            // labelled "MP4".
            val sourceName = if (isHls) "Native HLS (.m3u8)" else "Native Video (${matchedDirectExt?.uppercase(Locale.US)?.removePrefix(".") ?: "MP4"})"
            // The original input, not the lowercased copy, is passed to the player.
            return DirectNative(input, isHls, sourceName)
        }

        // 2. Identify YouTube links
        val youTubeId = extractYouTubeId(inputUri, host)
        // Checked after direct media, so a YouTube-hosted ".mp4" path would already have returned
        // DirectNative.
        if (youTubeId != null) {
            // Only the validated ID is reused; all other parameters of the input are dropped.
            val embed = "https://www.youtube.com/embed/$youTubeId?autoplay=1&rel=0&modestbranding=1&playsinline=1"
            return EmbedWebView(
                embedUrl = embed,
                referrerPolicy = "origin-when-cross-origin",
                badgeLabel = "YouTube Embed"
            )
        }

        // 3. Identify Google Drive links
        val driveId = extractGoogleDriveId(inputUri, host)
        if (driveId != null) {
            val embed = "https://drive.google.com/file/d/$driveId/preview"
            return EmbedWebView(
                embedUrl = embed,
                referrerPolicy = "origin-when-cross-origin",
                badgeLabel = "Google Drive"
            )
        }

        // 4. Fall back to Web Embed
        val cleanHostTitle = host.removePrefix("www.").ifBlank { "Web Embed" }
        return EmbedWebView(
            embedUrl = input,
            referrerPolicy = "origin-when-cross-origin",
            badgeLabel = "Web Player • $cleanHostTitle"
        )
    }

    /**
     * Normalize standard YouTube URLs formats into strict IDs.
     */
    private fun extractYouTubeId(uri: Uri, host: String): String? {
        // Accepts 6 to 20 letters, digits, underscores or hyphens.
        val safeIdRegex = Regex("^[a-zA-Z0-9_-]{6,20}$")
        val candidate = when {
            host == "youtu.be" -> uri.pathSegments.firstOrNull()
            // Subdomains such as m.youtube.com also match, because the test is on the host suffix.
            host.endsWith("youtube.com") || host.endsWith("youtube-nocookie.com") -> {
                val segments = uri.pathSegments
                when {
                    // "/watch?v=ID" uses the query parameter, and paths not listed below also fall
                    // back to "v".
                    segments.firstOrNull() == "watch" -> uri.getQueryParameter("v")
                    segments.firstOrNull() == "embed" && segments.size >= 2 -> segments[1]
                    segments.firstOrNull() == "shorts" && segments.size >= 2 -> segments[1]
                    segments.firstOrNull() == "live" && segments.size >= 2 -> segments[1]
                    else -> uri.getQueryParameter("v")
                }
            }
            else -> null
        }

        // A candidate that fails the pattern gives null, so parse goes on to the Drive and generic
        // checks.
        return if (candidate != null && safeIdRegex.matches(candidate)) candidate else null
    }

    /**
     * Normalize standard Google Drive URLs formats into strict IDs.
     */
    private fun extractGoogleDriveId(uri: Uri, host: String): String? {
        if (!host.endsWith("drive.google.com")) return null
        val safeIdRegex = Regex("^[a-zA-Z0-9_-]{10,80}$")
        
        val segments = uri.pathSegments
        // Finds "d" at any position, so "/file/d/ID/view" yields ID; otherwise "open?id=ID" is
        // read from the query.
        val index = segments.indexOf("d")
        val candidate = if (index != -1 && index + 1 < segments.size) {
            segments[index + 1]
        } else {
            uri.getQueryParameter("id")
        }

        return if (candidate != null && safeIdRegex.matches(candidate)) candidate else null
    }

    /**
     * Build a fullscreen HTML document that hosts the embed URL in an iframe inside a WebView.
     */
    fun buildSafeIframeHtml(embedUrl: String, referrerPolicy: String): String {
        // Unlike parse, this comparison is case-sensitive, so "No-Referrer" passed here becomes
        // the default.
        val cleanRef = if (ALLOWED_REFERRER_POLICIES.contains(referrerPolicy)) {
            referrerPolicy
        } else {
            "origin-when-cross-origin"
        }

        // "&" is replaced first so the entities added by later steps are not escaped again: a&b"
        // becomes a&amp;b&quot;.
        val escapedUrl = embedUrl
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")

        // trimIndent removes the shared leading indentation, and cleanRef comes only from the
        // allow-list, so it is inserted without escaping.
        return """
      <!DOCTYPE html>
      <html>
      <head>
        <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
        <style>
          html, body {
            margin: 0;
            padding: 0;
            width: 100%;
            height: 100%;
            background-color: #000000;
            overflow: hidden;
          }
          iframe {
            position: fixed;
            inset: 0;
            width: 100%;
            height: 100%;
            border: 0;
            background-color: #000000;
          }
        </style>
      </head>
      <body>
        <iframe
          src="$escapedUrl"
          referrerpolicy="$cleanRef"
          allow="autoplay; fullscreen; encrypted-media; picture-in-picture"
          allowfullscreen="true"
          webkitallowfullscreen="true"
          mozallowfullscreen="true"
          frameborder="0"
          scrolling="no">
        </iframe>
      </body>
      </html>
    """.trimIndent()
    }
}
