/*
 * Orders CommunityCommentItem entries ascending by createdAt, so the oldest comment comes first
 * and the newest last.
 */
package com.example.services

import com.example.models.CommunityCommentItem
import java.util.Comparator

class ParseCommentsCreatedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as CommunityCommentItem).createdAt, (b as CommunityCommentItem).createdAt)
}
