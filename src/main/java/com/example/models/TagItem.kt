/*
 * Describes a tag that titles can carry.
 */
package com.example.models

data class TagItem(
    val id: String = "",
    val name: String = "",
)
