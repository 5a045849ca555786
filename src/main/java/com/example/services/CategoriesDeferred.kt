/*
 * Loads the category list on demand from the repository's Firebase service.
 */
package com.example.services

import com.example.models.CategoryItem

class CategoriesDeferred(private val repository: StreamRepository) {

    suspend fun fetch(): List<CategoryItem> {
        return repository.firebaseService.fetchCategories()
    }
}
