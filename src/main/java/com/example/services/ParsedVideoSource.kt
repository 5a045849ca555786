/*
 * Models how a video source was interpreted: a direct stream for native playback, an embed page
 * for a WebView, or an unplayable source with its reason. Every variant carries the label shown as
 * its badge.
 */
package com.example.services

/**
 * Parsed representation of a video source.
 *
 * - [DirectNative]: Direct stream URL, optionally an HLS manifest.
 * - [EmbedWebView]: Embedded player page shown in a WebView.
 * - [Invalid]: Source that cannot be played, with the reason.
 */
sealed class ParsedVideoSource {
    abstract val badgeLabel: String

    data class DirectNative(
        val url: String,
        val isHls: Boolean,
        override val badgeLabel: String
    ) : ParsedVideoSource()

    data class EmbedWebView(
        val embedUrl: String,
        val referrerPolicy: String = "origin-when-cross-origin",
        override val badgeLabel: String
    ) : ParsedVideoSource()

    /**
     * This is the only variant with a default badge label.
     */
    data class Invalid(
        val reason: String,
        override val badgeLabel: String = "Invalid Source"
    ) : ParsedVideoSource()
}
