/*
 * Two media kinds, parsed from raw text.
 */
package com.example.models

enum class MediaType(val value: String) {
    MOVIE("movie"),
    SERIES("series");

    companion object {
        /**
         * Only case-insensitive "series" gives SERIES; null and any other text give MOVIE.
         */
        fun fromRaw(raw: String?): MediaType =
            if (raw.equals(SERIES.value, ignoreCase = true)) SERIES else MOVIE
    }
}
