/*
 * Describes a catalogue title, either a movie or a series with episodes, and derives display
 * strings from it. The badge comes from badgeText when set, otherwise from episode seasons for a
 * series, otherwise HD. The subtitle joins the year with that badge for a series, or with the
 * duration for a movie. Sorting and season lists are recomputed on every access.
 */
package com.example.models

import java.util.Locale

data class MovieItem(
    val id: String = "",
    val title: String = "",
    val slug: String = "",
    val posterUrl: String = "",
    val type: MediaType = MediaType.MOVIE,
    val year: String = "",
    val rating: String = "UA 13+",
    val badgeText: String = "",
    val categories: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val description: String = "",
    val duration: String = "",
    val videoUrl: String = "",
    val episodes: List<EpisodeItem> = emptyList(),
    val createdAt: Long = 0L
) {
    val displayBadge: String
        get() = when {
            badgeText.isNotBlank() -> badgeText.trim()
            type == MediaType.SERIES -> {
                // Seasons below 1 count as season 1.
                val seasonValues = episodes.map { it.season.coerceAtLeast(1) }.distinct().sorted()
                when {
                    episodes.isEmpty() -> "S01"
                    // Episodes in seasons 1 and 3 give S01-S03.
                    seasonValues.size > 1 -> "S%02d-S%02d".format(Locale.US, seasonValues.first(), seasonValues.last())
                    else -> {
                        val firstSeason = seasonValues.first()
                        // Compares unclamped seasons, so a lone clamped season 0 matches nothing
                        // and the episode count is used; episodes 1 to 4 of season 2 give S02
                        // EP04.
                        val lastEpisode = episodes.filter { it.season == firstSeason }.maxOfOrNull { it.episode } ?: episodes.size
                        if (lastEpisode > 0) "S%02d EP%02d".format(Locale.US, firstSeason, lastEpisode) else "S%02d".format(Locale.US, firstSeason)
                    }
                }
            }
            else -> "HD"
        }

    val subtitleMetadata: String
        get() {
            val primary = if (type == MediaType.SERIES) {
                displayBadge
            } else {
                duration.ifBlank { displayBadge }
            }
            // Blank parts are dropped: year 2021 and duration 2h give "2021 • 2h".
            return listOf(year.trim(), primary.trim())
                .filter { it.isNotBlank() }
                .joinToString(" • ")
        }

    val sortedEpisodes: List<EpisodeItem>
        get() = episodes.sortedWith(compareBy<EpisodeItem> { it.season }.thenBy { it.episode })

    val seasons: List<Int>
        get() = sortedEpisodes.map { it.season.coerceAtLeast(1) }.distinct().sorted()
}
