/*
 * Breaks ties of the wrapped comparator by CategoryItem name ascending.
 */
package com.example.services

import com.example.models.CategoryItem
import java.util.Comparator

class FetchCategoriesNameComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val noun = thenBy.compare(a, b)
        // Any nonzero result from the wrapped comparator wins outright, so name only decides
        // between items it considers equal.
        return if (noun != 0) noun
        else compareValues((a as CategoryItem).name, (b as CategoryItem).name)
    }
}
