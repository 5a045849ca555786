/*
 * Orders String keys numerically, for example "3" before "12". Because toIntOrNull does not trim,
 * " 3" counts as non-numeric.
 */
package com.example.services

import java.util.Comparator

class ParsePollOptionsNumericKeyComparator<T> : Comparator<T> {
    // Non-numeric keys sort last.
    override fun compare(a: T, b: T): Int =
        compareValues((a as String).toIntOrNull() ?: Int.MAX_VALUE, (b as String).toIntOrNull() ?: Int.MAX_VALUE)
}
