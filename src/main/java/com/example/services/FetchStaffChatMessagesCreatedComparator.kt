/*
 * Orders StaffChatMessage entries ascending by createdAt, so the oldest message comes first and
 * the newest last.
 */
package com.example.services

import com.example.models.StaffChatMessage
import java.util.Comparator

class FetchStaffChatMessagesCreatedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as StaffChatMessage).createdAt, (b as StaffChatMessage).createdAt)
}
