package com.example.services

import com.example.models.CommunityPostItem
import java.util.Comparator

/**
 * Breaks ties of the wrapped comparator by createdAt descending, so among otherwise equal items
 * the newest CommunityPostItem comes first.
 */
class FetchCommunityPostsCreatedComparator<T>(private val thenByDescending: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val noun = thenByDescending.compare(a, b)
        return if (noun != 0) noun
        else compareValues((b as CommunityPostItem).createdAt, (a as CommunityPostItem).createdAt)
    }
}
