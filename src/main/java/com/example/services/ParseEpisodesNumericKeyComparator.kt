/*
 * Orders String keys by their integer value, so "2" sorts before "10", unlike plain string order.
 */
package com.example.services

import java.util.Comparator

class ParseEpisodesNumericKeyComparator<T> : Comparator<T> {
    // Non-numeric keys sort last.
    override fun compare(a: T, b: T): Int =
        compareValues((a as String).toIntOrNull() ?: Int.MAX_VALUE, (b as String).toIntOrNull() ?: Int.MAX_VALUE)
}
