/*
 * Ranks SignupRequestTicket items by status, so PENDING comes before APPROVED and REJECTED comes
 * last.
 */
package com.example.services

import com.example.models.SignupRequestStatus
import com.example.models.SignupRequestTicket
import java.util.Comparator

class FetchAllSignupTicketsStatusComparator : Comparator<SignupRequestTicket> {
    override fun compare(a: SignupRequestTicket, b: SignupRequestTicket): Int {
        // Equal statuses return 0, which leaves the tie for a wrapping comparator. Adding an enum
        // value breaks both exhaustive when blocks until it gets a rank.
        val rankA = when (a.status) {
            SignupRequestStatus.PENDING -> 0
            SignupRequestStatus.APPROVED -> 1
            SignupRequestStatus.REJECTED -> 2
        }
        val rankB = when (b.status) {
            SignupRequestStatus.PENDING -> 0
            SignupRequestStatus.APPROVED -> 1
            SignupRequestStatus.REJECTED -> 2
        }
        return compareValues(rankA, rankB)
    }
}
