/*
 * Draws the outlined forum icon at a fixed 20 dp in the caller's tint, with no state or side
 * effects beyond composing one Icon.
 */
package com.example.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Forum: Requests icon (outlined). */
internal object ForumTintIcon {
    @Composable
    operator fun invoke(tint: Color) {
        // Screen readers announce Requests rather than the icon's own name.
        Icon(
            imageVector = Icons.Outlined.Forum,
            contentDescription = "Requests",
            modifier = Modifier.size(20.dp),
            tint = tint,
        )
    }
}
