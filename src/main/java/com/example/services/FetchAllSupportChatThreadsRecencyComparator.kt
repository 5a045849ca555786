/*
 * Breaks ties of the wrapped comparator by recency, so the newest SupportChatThread comes first.
 */
package com.example.services

import com.example.models.SupportChatThread
import java.util.Comparator

class FetchAllSupportChatThreadsRecencyComparator(private val thenByDescending: Comparator<SupportChatThread>) : Comparator<SupportChatThread> {
    override fun compare(a: SupportChatThread, b: SupportChatThread): Int {
        var mutableCompare = thenByDescending.compare(a, b)
        // Recency takes the later of updatedAt and createdAt, compared descending. For example,
        // updatedAt 3 with createdAt 7 sorts as 7.
        if (mutableCompare == 0) mutableCompare = compareValues(
            b.updatedAt.coerceAtLeast(b.createdAt),
            a.updatedAt.coerceAtLeast(a.createdAt)
        )
        return mutableCompare
    }
}
