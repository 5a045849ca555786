/*
 * Orders episodes by season number alone, ignoring episode.
 */
package com.example.screens.admin

import com.example.models.EpisodeItem

class SeasonComparator : Comparator<EpisodeItem> {
    override fun compare(a: EpisodeItem, b: EpisodeItem): Int = a.season.compareTo(b.season)
}
