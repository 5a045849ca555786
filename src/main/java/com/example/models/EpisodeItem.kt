/*
 * Describes one series episode and its printable code.
 */
package com.example.models

import java.util.Locale

data class EpisodeItem(
    val season: Int = 1,
    val episode: Int = 1,
    val title: String = "",
    val duration: String = "",
    val videoUrl: String = ""
) {
    /**
     * Values below 1 print as 01, so season 12, episode 3 gives S12 EP03.
     */
    val codeLabel: String
        get() = "S%02d EP%02d".format(Locale.US, season.coerceAtLeast(1), episode.coerceAtLeast(1))
}
