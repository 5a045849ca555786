/*
 * Orders ActiveCallSession items by startedAt, newest first, because the arguments are swapped;
 * any other element type throws ClassCastException.
 */
package com.example.services

import com.example.models.ActiveCallSession
import java.util.Comparator

class FetchAllActiveCallsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as ActiveCallSession).startedAt, (a as ActiveCallSession).startedAt)
}
