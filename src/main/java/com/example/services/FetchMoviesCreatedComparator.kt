/*
 * Orders MovieItem entries by createdAt descending, newest first, because the arguments are
 * swapped.
 */
package com.example.services

import com.example.models.MovieItem
import java.util.Comparator

class FetchMoviesCreatedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as MovieItem).createdAt, (a as MovieItem).createdAt)
}
