/*
 * Puts SupportChatThread items with hasUnreadForAdmin true first, because true compares above
 * false and the arguments are swapped.
 */
package com.example.services

import com.example.models.SupportChatThread
import java.util.Comparator

class FetchAllSupportChatThreadsUnreadComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as SupportChatThread).hasUnreadForAdmin, (a as SupportChatThread).hasUnreadForAdmin)
}
