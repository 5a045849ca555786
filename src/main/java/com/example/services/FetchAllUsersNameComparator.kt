/*
 * Breaks ties of the wrapped comparator by displayName, ignoring case.
 */
package com.example.services

import com.example.models.UserAccountItem
import java.util.Comparator

class FetchAllUsersNameComparator(private val thenBy: Comparator<UserAccountItem>) : Comparator<UserAccountItem> {
    override fun compare(a: UserAccountItem, b: UserAccountItem): Int {
        val order = thenBy.compare(a, b)
        // Both names are lowercased before comparing, so "Bob" and "bob" tie; any nonzero wrapped
        // result is returned unchanged.
        return if (order == 0) compareValues(a.displayName.lowercase(), b.displayName.lowercase()) else order
    }
}
