/*
 * Record of an unnamed visitor with a display label and first and last seen times.
 */
package com.example.models

data class AnonymousVisitorItem(
    val id: String = "",
    val label: String = "Anonymous User",
    val firstSeenAt: Long = 0L,
    val lastSeenAt: Long = 0L
)
