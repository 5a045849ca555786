/*
 * Orders CommunityReplyItem entries ascending by createdAt, so the oldest reply comes first.
 */
package com.example.services

import com.example.models.CommunityReplyItem
import java.util.Comparator

class ParseRepliesCreatedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as CommunityReplyItem).createdAt, (b as CommunityReplyItem).createdAt)
}
