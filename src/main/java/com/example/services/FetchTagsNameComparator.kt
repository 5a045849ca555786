/*
 * Orders TagItem entries ascending by name, using the name's natural ordering.
 */
package com.example.services

import com.example.models.TagItem
import java.util.Comparator

class FetchTagsNameComparator : Comparator<TagItem> {
    override fun compare(a: TagItem, b: TagItem): Int = compareValues(a.name, b.name)
}
