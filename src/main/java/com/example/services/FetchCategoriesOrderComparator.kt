/*
 * Orders CategoryItem entries ascending by their order field, lowest value first.
 */
package com.example.services

import com.example.models.CategoryItem
import java.util.Comparator

class FetchCategoriesOrderComparator : Comparator<CategoryItem> {
    override fun compare(a: CategoryItem, b: CategoryItem): Int = compareValues(a.order, b.order)
}
