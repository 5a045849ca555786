/*
 * Loads the movie list on demand from the repository's Firebase service.
 */
package com.example.services

import com.example.models.MovieItem

class MoviesDeferred(private val repository: StreamRepository) {

    suspend fun fetch(): List<MovieItem> {
        return repository.firebaseService.fetchMovies()
    }
}
