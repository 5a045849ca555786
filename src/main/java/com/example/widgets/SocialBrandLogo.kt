/*
 * A platform's logo mark: its glyph in white on the platform's brand colours, in a rounded square.
 */
package com.example.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

@Composable
fun SocialBrandLogo(platform: SocialPlatform, size: Dp) {
    val fill = when (platform) {
        SocialPlatform.INSTAGRAM -> Brush.linearGradient(listOf(Color(0xFFFEDA75), Color(0xFFD62976), Color(0xFF4F5BD5)))
        SocialPlatform.YOUTUBE -> Brush.linearGradient(listOf(Color(0xFFFF0000), Color(0xFFFF0000)))
        SocialPlatform.FACEBOOK -> Brush.linearGradient(listOf(Color(0xFF1877F2), Color(0xFF1877F2)))
        SocialPlatform.TIKTOK -> Brush.linearGradient(listOf(Color(0xFF25F4EE), Color(0xFF000000), Color(0xFFFE2C55)))
    }
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size / 4)).background(fill).semantics { contentDescription = platform.label },
        contentAlignment = Alignment.Center
    ) {
        val glyph = size * 0.7f
        when (platform) {
            SocialPlatform.INSTAGRAM -> Icon(Icons.Rounded.CameraAlt, null, Modifier.size(glyph), Color.White)
            SocialPlatform.YOUTUBE -> Icon(Icons.Rounded.PlayArrow, null, Modifier.size(glyph), Color.White)
            SocialPlatform.FACEBOOK -> Text("f", color = Color.White, fontWeight = FontWeight.Black, fontSize = (size.value * 0.7f).sp)
            SocialPlatform.TIKTOK -> Icon(Icons.Rounded.MusicNote, null, Modifier.size(glyph), Color.White)
        }
    }
}
