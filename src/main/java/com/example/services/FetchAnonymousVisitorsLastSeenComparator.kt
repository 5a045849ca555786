/*
 * Orders AnonymousVisitorItem entries by lastSeenAt descending, so the most recently seen visitor
 * comes first.
 */
package com.example.services

import com.example.models.AnonymousVisitorItem
import java.util.Comparator

class FetchAnonymousVisitorsLastSeenComparator : Comparator<AnonymousVisitorItem> {
    override fun compare(a: AnonymousVisitorItem, b: AnonymousVisitorItem): Int = compareValues(b.lastSeenAt, a.lastSeenAt)
}
