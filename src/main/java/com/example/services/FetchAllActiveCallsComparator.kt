/*
 * Orders ActiveCallSession items by startedAt, newest first, because the arguments are swapped.
 */
package com.example.services

import com.example.models.ActiveCallSession
import java.util.Comparator

class FetchAllActiveCallsComparator : Comparator<ActiveCallSession> {
    override fun compare(a: ActiveCallSession, b: ActiveCallSession): Int = compareValues(b.startedAt, a.startedAt)
}
