/*
 * Breaks ties of the wrapped comparator by EpisodeItem episode ascending.
 */
package com.example.services

import com.example.models.EpisodeItem
import java.util.Comparator

class ParseEpisodesEpisodeComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val noun = thenBy.compare(a, b)
        // A nonzero wrapped result is returned unchanged, so episode numbers only order items the
        // wrapped comparator considers equal.
        return if (noun != 0) noun
        else compareValues((a as EpisodeItem).episode, (b as EpisodeItem).episode)
    }
}
