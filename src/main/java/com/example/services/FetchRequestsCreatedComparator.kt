/*
 * Orders MovieRequestItem entries by createdAt descending, newest first, because the compared
 * arguments are swapped.
 */
package com.example.services

import com.example.models.MovieRequestItem
import java.util.Comparator

class FetchRequestsCreatedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as MovieRequestItem).createdAt, (a as MovieRequestItem).createdAt)
}
