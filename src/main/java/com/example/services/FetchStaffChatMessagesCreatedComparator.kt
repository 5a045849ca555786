/*
 * Orders StaffChatMessage entries ascending by createdAt, so the oldest message comes first and
 * the newest last.
 */
package com.example.services

import com.example.models.StaffChatMessage
import java.util.Comparator

class FetchStaffChatMessagesCreatedComparator : Comparator<StaffChatMessage> {
    override fun compare(a: StaffChatMessage, b: StaffChatMessage): Int = compareValues(a.createdAt, b.createdAt)
}
