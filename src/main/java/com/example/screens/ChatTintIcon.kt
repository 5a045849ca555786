/*
 * Draws the rounded chat icon at a fixed 20 dp, colored by the caller's tint and announced as Chat
 * to screen readers.
 */
package com.example.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Chat: [Icons.AutoMirrored.Rounded.Chat] with the given tint. */
internal object ChatTintIcon {
    /**
     * The invoke operator lets callers write ChatTintIcon(color) like a plain composable call.
     */
    @Composable
    operator fun invoke(tint: Color) {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.Chat,
            contentDescription = "Chat",
            modifier = Modifier.size(20.dp),
            tint = tint,
        )
    }
}
