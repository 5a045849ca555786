/*
 * Orders MovieRequestItem entries by createdAt descending, newest first, because the compared
 * arguments are swapped.
 */
package com.example.services

import com.example.models.MovieRequestItem
import java.util.Comparator

class FetchRequestsCreatedComparator : Comparator<MovieRequestItem> {
    override fun compare(a: MovieRequestItem, b: MovieRequestItem): Int = compareValues(b.createdAt, a.createdAt)
}
