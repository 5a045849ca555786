/*
 * The app's dark OLED palette with an amber accent. Each colour is one value under its lowerCamel
 * name; the UpperCamel names that some screens import (Theme.kt) refer to the same values.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val oledBackground = Color(0xFF000000)
val oledSurface = Color(0xFF0E1118)
val oledSurfaceElevated = Color(0xFF171B24)
val oledBorder = Color(0xFF2A303C)
val textPrimary = Color(0xFFF3F4F6)
val textMuted = Color(0xFF9CA3AF)
val amberAccent = Color(0xFFF59E0B)
val amberAccentSoft = Color(0xFF2E2108)
val statusGreen = Color(0xFF22C55E)
val statusGreenSoft = Color(0xFF0C2A17)
val statusRed = Color(0xFFEF4444)
val statusRedSoft = Color(0xFF2E1113)
val errorRed = statusRed
val bgDark = oledBackground
