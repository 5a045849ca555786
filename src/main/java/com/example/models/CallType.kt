/*
 * Call kinds, each with a stored value and a display label.
 */
package com.example.models

enum class CallType(val value: String, val label: String) {
    AUDIO("audio", "Voice Call"),
    VIDEO("video", "Video Call");

    companion object {
        /**
         * Anything but "video" in any letter case, null included, maps to AUDIO.
         */
        fun fromRaw(raw: String?): CallType = if (raw.equals(VIDEO.value, ignoreCase = true)) VIDEO else AUDIO
    }
}
