/*
 * Loads community posts on demand, delegating each call to the repository's Firebase service.
 */
package com.example.services

import com.example.models.CommunityPostItem

class PostsDeferred(private val repository: StreamRepository) {

    suspend fun fetch(): List<CommunityPostItem> {
        return repository.firebaseService.fetchCommunityPosts()
    }
}
