/*
 * Orders CategoryItem entries ascending by their order field, lowest value first.
 */
package com.example.services

import com.example.models.CategoryItem
import java.util.Comparator

class FetchCategoriesOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as CategoryItem).order, (b as CategoryItem).order)
}
