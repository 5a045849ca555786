/*
 * Wraps a season comparator and breaks its ties by episode number.
 */
package com.example.screens.admin

import com.example.models.EpisodeItem

class SeasonThenEpisodeComparator(
    private val thisComparator: Comparator<EpisodeItem>
) : Comparator<EpisodeItem> {
    override fun compare(a: EpisodeItem, b: EpisodeItem): Int {
        val seasonOrder = thisComparator.compare(a, b)
        // Zero means same season, so episode decides.
        return if (seasonOrder != 0) seasonOrder else a.episode.compareTo(b.episode)
    }
}
