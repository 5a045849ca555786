/*
 * Bundles the five content lists into one read-only value, so movies, categories, tags, requests
 * and posts travel together.
 */
package com.example.services

import com.example.models.CategoryItem
import com.example.models.CommunityPostItem
import com.example.models.MovieItem
import com.example.models.MovieRequestItem
import com.example.models.TagItem

data class StreamSnapshot(
    val movies: List<MovieItem>,
    val categories: List<CategoryItem>,
    val tags: List<TagItem>,
    val requests: List<MovieRequestItem>,
    val communityPosts: List<CommunityPostItem>
)
