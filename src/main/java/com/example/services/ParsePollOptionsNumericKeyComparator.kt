/*
 * Orders String keys numerically, for example "3" before "12". Because toIntOrNull does not trim,
 * " 3" counts as non-numeric.
 */
package com.example.services

import java.util.Comparator

class ParsePollOptionsNumericKeyComparator : Comparator<String> {
    // Non-numeric keys sort last.
    override fun compare(a: String, b: String): Int =
        compareValues(a.toIntOrNull() ?: Int.MAX_VALUE, b.toIntOrNull() ?: Int.MAX_VALUE)
}
