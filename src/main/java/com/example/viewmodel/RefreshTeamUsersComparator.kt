/*
 * Swapping the arguments to compareValues reverses natural order, so lastSeenAt 200 sorts before
 * 100.
 */
package com.example.viewmodel

import com.example.models.AnonymousVisitorItem

// Orders visitors by most recent activity first.
class RefreshTeamUsersComparator<T : AnonymousVisitorItem> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(b.lastSeenAt, a.lastSeenAt)
}
