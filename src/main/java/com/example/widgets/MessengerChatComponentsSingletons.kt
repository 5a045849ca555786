/*
 * Supplies fixed icon lambdas for the messenger chat UI. They are defined once on an object, so
 * every caller shares the same instances.
 */
package com.example.widgets

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ui.theme.statusRed
import com.example.ui.theme.textMuted

internal object MessengerChatComponentsSingletons {
    val cancelReplyIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            "Cancel reply",
            Modifier.size(18.dp),
            textMuted
        )
    }
    /**
     * This icon is tinted plain white rather than with a theme color, and it keeps Icon's default
     * size.
     */
    val closePhotoIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "Close photo", tint = Color.White)
    }
    /**
     * The positional arguments after the description set an 18dp size and the red status tint,
     * which sets it apart from the muted close icons.
     */
    val declineCallIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.CallEnd, "Decline call", Modifier.size(18.dp), statusRed)
    }
}
