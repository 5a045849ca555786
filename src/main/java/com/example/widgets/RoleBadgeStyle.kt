/*
 * Holds the label text and the tick, background, border and text colors for one role badge.
 */
package com.example.widgets

import androidx.compose.ui.graphics.Color

internal data class RoleBadgeStyle(
    val tickColor: Color,
    val label: String,
    val bg: Color,
    val border: Color,
    val textColor: Color
)
