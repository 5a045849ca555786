/*
 * Orders SupportChatMessage entries ascending by createdAt, so the oldest message comes first and
 * the newest last.
 */
package com.example.services

import com.example.models.SupportChatMessage
import java.util.Comparator

class ParseSupportChatThreadCreatedComparator : Comparator<SupportChatMessage> {
    override fun compare(a: SupportChatMessage, b: SupportChatMessage): Int = compareValues(a.createdAt, b.createdAt)
}
