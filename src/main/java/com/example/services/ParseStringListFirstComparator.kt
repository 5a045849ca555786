/*
 * Orders pairs ascending by their Int first component and ignores the second.
 */
package com.example.services

import java.util.Comparator

class ParseStringListFirstComparator : Comparator<Pair<Int, *>> {
    override fun compare(a: Pair<Int, *>, b: Pair<Int, *>): Int = compareValues(a.first, b.first)
}
