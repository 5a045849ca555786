/*
 * Provides one shared progress-bar lambda for stream components. It is defined once on an object.
 */
package com.example.widgets

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.theme.amberAccent
import com.example.ui.theme.oledSurface

internal object StreamComponentsSingletons {
    /**
     * The AnimatedVisibilityScope receiver lets this be passed straight in as AnimatedVisibility
     * content. No progress value is given, so the bar is indeterminate: 2.5dp tall, amber, on an
     * OLED surface track.
     */
    val linearProgress: @Composable AnimatedVisibilityScope.() -> Unit = {
        LinearProgressIndicator(
            Modifier
                .fillMaxWidth()
                .height(2.5.dp),
            amberAccent,
            oledSurface
        )
    }
}
