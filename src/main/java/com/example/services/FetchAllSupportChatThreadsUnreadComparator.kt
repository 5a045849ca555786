/*
 * Puts SupportChatThread items with hasUnreadForAdmin true first, because true compares above
 * false and the arguments are swapped.
 */
package com.example.services

import com.example.models.SupportChatThread
import java.util.Comparator

class FetchAllSupportChatThreadsUnreadComparator : Comparator<SupportChatThread> {
    override fun compare(a: SupportChatThread, b: SupportChatThread): Int =
        compareValues(b.hasUnreadForAdmin, a.hasUnreadForAdmin)
}
