/*
 * Orders String keys by their integer value, so "2" sorts before "10", unlike plain string order.
 */
package com.example.services

import java.util.Comparator

class ParseEpisodesNumericKeyComparator : Comparator<String> {
    // Non-numeric keys sort last.
    override fun compare(a: String, b: String): Int =
        compareValues(a.toIntOrNull() ?: Int.MAX_VALUE, b.toIntOrNull() ?: Int.MAX_VALUE)
}
