/*
 * Describes a category with a group and sort order, all defaulted.
 */
package com.example.models

data class CategoryItem(
    val id: String = "",
    val name: String = "",
    val group: String = "Genre",
    val order: Int = 99,
)
