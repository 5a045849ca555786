/*
 * Orders MovieItem entries by createdAt descending, newest first, because the arguments are
 * swapped.
 */
package com.example.services

import com.example.models.MovieItem
import java.util.Comparator

class FetchMoviesCreatedComparator : Comparator<MovieItem> {
    override fun compare(a: MovieItem, b: MovieItem): Int = compareValues(b.createdAt, a.createdAt)
}
