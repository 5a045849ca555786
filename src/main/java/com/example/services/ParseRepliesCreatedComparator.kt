/*
 * Orders CommunityReplyItem entries ascending by createdAt, so the oldest reply comes first.
 */
package com.example.services

import com.example.models.CommunityReplyItem
import java.util.Comparator

class ParseRepliesCreatedComparator : Comparator<CommunityReplyItem> {
    override fun compare(a: CommunityReplyItem, b: CommunityReplyItem): Int = compareValues(a.createdAt, b.createdAt)
}
