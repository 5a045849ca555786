/*
 * Orders EpisodeItem entries ascending by season; equal seasons return 0, leaving the tie for a
 * wrapping comparator.
 */
package com.example.services

import com.example.models.EpisodeItem
import java.util.Comparator

class ParseEpisodesSeasonComparator : Comparator<EpisodeItem> {
    override fun compare(a: EpisodeItem, b: EpisodeItem): Int = compareValues(a.season, b.season)
}
