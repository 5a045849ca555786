/*
 * Draws the outlined campaign icon in the caller's tint, called as CampaignTintIcon(color) through
 * the invoke operator, and labeled Community for accessibility.
 */
package com.example.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Outlined Campaign icon drawn as a Material [Icon] with the given tint. */
internal object CampaignTintIcon {
    @Composable
    operator fun invoke(tint: Color) {
        // Sized at 21 dp, one step larger than the 20 dp chat and forum icons.
        Icon(
            imageVector = Icons.Outlined.Campaign,
            contentDescription = "Community",
            modifier = Modifier.size(21.dp),
            tint = tint,
        )
    }
}
