/*
 * Orders CommunityCommentItem entries ascending by createdAt, so the oldest comment comes first
 * and the newest last.
 */
package com.example.services

import com.example.models.CommunityCommentItem
import java.util.Comparator

class ParseCommentsCreatedComparator : Comparator<CommunityCommentItem> {
    override fun compare(a: CommunityCommentItem, b: CommunityCommentItem): Int = compareValues(a.createdAt, b.createdAt)
}
