/*
 * Checks VideoSourceParser.parse by feeding it raw strings and comparing the whole
 * ParsedVideoSource it returns. Direct media links give DirectNative. Iframe markup, YouTube,
 * Drive and other http(s) pages give EmbedWebView. Empty input, javascript:, ftp: and file: give
 * Invalid. It also checks that buildSafeIframeHtml escapes a hostile src and replaces an unknown
 * referrer policy with a default.
 */
package com.example.services

import com.example.services.ParsedVideoSource.DirectNative
import com.example.services.ParsedVideoSource.EmbedWebView
import com.example.services.ParsedVideoSource.Invalid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoSourceParserTest {
    @Test
    fun mediaFileUrlsPlayNatively() {
        // The spaces around the input are trimmed, but the upper-case extension and the query stay
        // as given. The false flag and the MP4 label show that the extension is matched regardless
        // of case, even when a query follows it.
        assertEquals(
            DirectNative("https://cdn.example.com/v/clip.MP4?t=1", false, "Native Video (MP4)"),
            VideoSourceParser.parse(" https://cdn.example.com/v/clip.MP4?t=1 ")
        )
        // An .m3u8 path is expected to set the second field to true and to label the source as
        // HLS.
        assertEquals(
            DirectNative("https://cdn.example.com/live/index.m3u8", true, "Native HLS (.m3u8)"),
            VideoSourceParser.parse("https://cdn.example.com/live/index.m3u8")
        )
    }

    @Test
    fun iframesYouTubeDriveAndOtherPagesAreEmbedded() {
        // A protocol-relative src gains https:, and the quotes around an attribute may be single
        // or double. The policy is lower-cased to no-referrer, and the badge names the host.
        assertEquals(
            EmbedWebView("https://player.example.com/e/7", "no-referrer", "Embed • player.example.com"),
            VideoSourceParser.parse("<iframe width=640 src='//player.example.com/e/7' referrerpolicy=\"No-Referrer\"></iframe>")
        )
        // unsafe-url is not kept: the expected policy is origin-when-cross-origin, the same value
        // that buildSafeIframeHtml gives for bogus.
        assertEquals(
            "origin-when-cross-origin",
            (VideoSourceParser.parse("<iframe src=\"https://a.example/x\" referrerpolicy=\"unsafe-url\">") as EmbedWebView).referrerPolicy
        )
        // Every YouTube form in the loop becomes this one embed URL, with the 11-character id and
        // fixed player parameters; the t=3 of the short link is dropped.
        val youTube = "https://www.youtube.com/embed/dQw4w9WgXcQ?autoplay=1&rel=0&modestbranding=1&playsinline=1"
        for (input in listOf("https://youtu.be/dQw4w9WgXcQ?t=3", "https://m.youtube.com/watch?v=dQw4w9WgXcQ", "https://www.youtube.com/shorts/dQw4w9WgXcQ")) {
            assertEquals(EmbedWebView(youTube, badgeLabel = "YouTube Embed"), VideoSourceParser.parse(input))
        }
        // The Drive file id, with its underscore and dash, is kept, and /view plus its query
        // becomes /preview.
        assertEquals(
            EmbedWebView("https://drive.google.com/file/d/1AbCdEfGhIjKl_-9/preview", badgeLabel = "Google Drive"),
            VideoSourceParser.parse("https://drive.google.com/file/d/1AbCdEfGhIjKl_-9/view?usp=sharing")
        )
        assertEquals(
            EmbedWebView("https://www.example.org/watch/9", badgeLabel = "Web Player • example.org"),
            VideoSourceParser.parse("https://www.example.org/watch/9")
        )
        // A YouTube address whose id fails the pattern is only another page.
        assertEquals("Web Player • youtube.com", VideoSourceParser.parse("https://www.youtube.com/watch?v=bad").badgeLabel)
    }

    @Test
    fun unsafeOrEmptyInputIsRefused() {
        // An iframe with a javascript: src, or with no src at all, is refused just like the bare
        // forms.
        for (input in listOf("", "   ", "javascript:alert(1)", "ftp://cdn.example.com/a.mp4", "file:///sdcard/a.mp4", "<iframe src=\"javascript:alert(1)\">", "<iframe>")) {
            assertTrue(input, VideoSourceParser.parse(input) is Invalid)
        }
        val html = VideoSourceParser.buildSafeIframeHtml("https://a.example/?x=1&y=\"><script>", "bogus")
        // The &, ", > and < of the URL must come out as HTML entities inside the attribute, so the
        // payload cannot close the tag.
        assertTrue(html.contains("src=\"https://a.example/?x=1&amp;y=&quot;&gt;&lt;script&gt;\""))
        assertTrue(html.contains("referrerpolicy=\"origin-when-cross-origin\""))
    }
}
