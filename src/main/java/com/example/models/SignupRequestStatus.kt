/*
 * Pairs signup states with stored values and display labels, and parses raw text back.
 */
package com.example.models

import java.util.Locale

enum class SignupRequestStatus(
    val value: String,
    val label: String,
) {
    PENDING("pending", "Pending"),
    APPROVED("approved", "Approved"),
    REJECTED("rejected", "Declined"),
    ;

    companion object {
        fun fromRaw(raw: String?): SignupRequestStatus {
            // Input is trimmed and lowercased, so " Declined " gives REJECTED; null or unknown
            // text gives PENDING.
            return when (raw?.trim()?.lowercase(Locale.US)) {
                "approved" -> APPROVED
                "rejected", "declined" -> REJECTED
                else -> PENDING
            }
        }
    }
}
