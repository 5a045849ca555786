package com.example.services

import com.example.models.CommunityPostItem
import java.util.Comparator

/**
 * Breaks ties of the wrapped comparator by createdAt descending, so among otherwise equal items
 * the newest CommunityPostItem comes first.
 */
class FetchCommunityPostsCreatedComparator(private val thenByDescending: Comparator<CommunityPostItem>) : Comparator<CommunityPostItem> {
    override fun compare(a: CommunityPostItem, b: CommunityPostItem): Int {
        val order = thenByDescending.compare(a, b)
        return if (order != 0) order
        else compareValues(b.createdAt, a.createdAt)
    }
}
