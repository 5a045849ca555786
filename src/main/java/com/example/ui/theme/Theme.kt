/*
 * The app's Material theme: a dark colour scheme built from the OLED palette in Color.kt, with
 * the amber accent as primary and dark text on it. The UpperCamel colour names live here, apart
 * from their lowerCamel values, because both spellings would get the same JVM getter in one file.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val OledBackground = oledBackground
val OledSurface = oledSurface
val OledSurfaceElevated = oledSurfaceElevated
val OledBorder = oledBorder
val TextPrimary = textPrimary
val TextMuted = textMuted
val SubtleMuted = Color(0xFF6B7280)
val AmberAccent = amberAccent
val AmberAccentSoft = amberAccentSoft
val StatusGreen = statusGreen
val StatusGreenSoft = statusGreenSoft
val StatusRed = statusRed
val StatusRedSoft = statusRedSoft

private val YellowFlixColorScheme = darkColorScheme(
    primary = amberAccent,
    onPrimary = oledBackground,
    primaryContainer = amberAccentSoft,
    onPrimaryContainer = amberAccent,
    secondary = statusGreen,
    onSecondary = oledBackground,
    background = oledBackground,
    onBackground = textPrimary,
    surface = oledSurface,
    onSurface = textPrimary,
    surfaceVariant = oledSurfaceElevated,
    onSurfaceVariant = textMuted,
    surfaceContainer = oledSurface,
    surfaceContainerHigh = oledSurfaceElevated,
    outline = oledBorder,
    outlineVariant = oledBorder,
    error = statusRed,
    onError = oledBackground,
    errorContainer = statusRedSoft,
    onErrorContainer = statusRed
)

@Composable
fun YellowFlixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = YellowFlixColorScheme, content = content)
}
