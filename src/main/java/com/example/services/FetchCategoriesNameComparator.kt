/*
 * Breaks ties of the wrapped comparator by CategoryItem name ascending.
 */
package com.example.services

import com.example.models.CategoryItem
import java.util.Comparator

class FetchCategoriesNameComparator(private val thenBy: Comparator<CategoryItem>) : Comparator<CategoryItem> {
    override fun compare(a: CategoryItem, b: CategoryItem): Int {
        val order = thenBy.compare(a, b)
        // Any nonzero result from the wrapped comparator wins outright, so name only decides
        // between items it considers equal.
        return if (order != 0) order
        else compareValues(a.name, b.name)
    }
}
