/*
 * Orders SupportChatMessage entries ascending by createdAt, so the oldest message comes first and
 * the newest last.
 */
package com.example.services

import com.example.models.SupportChatMessage
import java.util.Comparator

class ParseSupportChatThreadCreatedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as SupportChatMessage).createdAt, (b as SupportChatMessage).createdAt)
}
