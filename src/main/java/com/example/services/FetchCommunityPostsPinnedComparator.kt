/*
 * Sorts CommunityPostItem entries by pinned descending, because the arguments are swapped, so
 * pinned posts lead.
 */
package com.example.services

import com.example.models.CommunityPostItem
import java.util.Comparator

class FetchCommunityPostsPinnedComparator : Comparator<CommunityPostItem> {
    override fun compare(a: CommunityPostItem, b: CommunityPostItem): Int = compareValues(b.pinned, a.pinned)
}
