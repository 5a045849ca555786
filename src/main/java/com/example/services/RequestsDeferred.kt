/*
 * Loads movie requests on demand, delegating each call to the repository's Firebase service.
 */
package com.example.services

import com.example.models.MovieRequestItem

class RequestsDeferred(private val repository: StreamRepository) {

    suspend fun fetch(): List<MovieRequestItem> {
        return repository.firebaseService.fetchRequests()
    }
}
