/*
 * Breaks ties of the wrapped comparator by recency, so the newest SignupRequestTicket comes first.
 */
package com.example.services

import com.example.models.SignupRequestTicket
import java.util.Comparator

class FetchAllSignupTicketsRecencyComparator(private val thenByDescending: Comparator<SignupRequestTicket>) : Comparator<SignupRequestTicket> {
    override fun compare(a: SignupRequestTicket, b: SignupRequestTicket): Int {
        var mutableCompare = thenByDescending.compare(a, b)
        // Recency is the later of updatedAt and createdAt, compared from b to a. For example,
        // updatedAt 5 with createdAt 9 counts as 9.
        if (mutableCompare == 0) mutableCompare = compareValues(
            b.updatedAt.coerceAtLeast(b.createdAt),
            a.updatedAt.coerceAtLeast(a.createdAt)
        )
        return mutableCompare
    }
}
