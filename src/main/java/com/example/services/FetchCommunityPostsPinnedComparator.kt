/*
 * Sorts CommunityPostItem entries by pinned descending, because the arguments are swapped, so
 * pinned posts lead.
 */
package com.example.services

import com.example.models.CommunityPostItem
import java.util.Comparator

class FetchCommunityPostsPinnedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as CommunityPostItem).pinned, (a as CommunityPostItem).pinned)
}
