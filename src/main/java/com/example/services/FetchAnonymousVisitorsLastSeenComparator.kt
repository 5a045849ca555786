/*
 * Orders AnonymousVisitorItem entries by lastSeenAt descending, so the most recently seen visitor
 * comes first.
 */
package com.example.services

import com.example.models.AnonymousVisitorItem
import java.util.Comparator

class FetchAnonymousVisitorsLastSeenComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as AnonymousVisitorItem).lastSeenAt, (a as AnonymousVisitorItem).lastSeenAt)
}
