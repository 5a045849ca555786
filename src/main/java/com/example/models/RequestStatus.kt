/*
 * Maps movie request states to their stored string values.
 */
package com.example.models

enum class RequestStatus(val value: String) {
    PENDING("pending"),
    ADDED("added"),
    ;

    companion object {
        fun fromRaw(raw: String?): RequestStatus {
            // Only a case-insensitive "added" gives ADDED; null or any other text falls back to
            // PENDING.
            return if (raw.equals("added", ignoreCase = true)) ADDED else PENDING
        }
    }
}
