/*
 * Breaks ties of the wrapped comparator by displayName, ignoring case.
 */
package com.example.services

import com.example.models.UserAccountItem
import java.util.Comparator

class FetchAllUsersNameComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val noun = thenBy.compare(a, b)
        // Both names are lowercased before comparing, so "Bob" and "bob" tie; any nonzero wrapped
        // result is returned unchanged.
        return if (noun == 0) compareValues((a as UserAccountItem).displayName.lowercase(), (b as UserAccountItem).displayName.lowercase()) else noun
    }
}
