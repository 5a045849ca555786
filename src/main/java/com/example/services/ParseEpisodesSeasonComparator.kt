/*
 * Orders EpisodeItem entries ascending by season; equal seasons return 0, leaving the tie for a
 * wrapping comparator.
 */
package com.example.services

import com.example.models.EpisodeItem
import java.util.Comparator

class ParseEpisodesSeasonComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as EpisodeItem).season, (b as EpisodeItem).season)
}
