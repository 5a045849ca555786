/*
 * Loads tags on demand from the repository's Firebase service.
 */
package com.example.services

import com.example.models.TagItem

class TagsDeferred(private val repository: StreamRepository) {

    suspend fun fetch(): List<TagItem> {
        return repository.firebaseService.fetchTags()
    }
}
