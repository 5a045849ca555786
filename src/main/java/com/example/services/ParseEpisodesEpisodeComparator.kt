/*
 * Breaks ties of the wrapped comparator by EpisodeItem episode ascending.
 */
package com.example.services

import com.example.models.EpisodeItem
import java.util.Comparator

class ParseEpisodesEpisodeComparator(private val thenBy: Comparator<EpisodeItem>) : Comparator<EpisodeItem> {
    override fun compare(a: EpisodeItem, b: EpisodeItem): Int {
        val order = thenBy.compare(a, b)
        // A nonzero wrapped result is returned unchanged, so episode numbers only order items the
        // wrapped comparator considers equal.
        return if (order != 0) order
        else compareValues(a.episode, b.episode)
    }
}
