/*
 * Orders TagItem entries ascending by name, using the name's natural ordering.
 */
package com.example.services

import com.example.models.TagItem
import java.util.Comparator

class FetchTagsNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as TagItem).name, (b as TagItem).name)
}
