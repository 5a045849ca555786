/*
 * Orders pairs ascending by their Int first component and ignores the second.
 */
package com.example.services

import java.util.Comparator

class ParseStringListFirstComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Pair<Int, *>).first, (b as Pair<Int, *>).first)
}
