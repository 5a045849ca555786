/*
 * Draws one episode row for a player screen: a thumbnail on the left, title and duration text in
 * the middle, and extra highlighting when the row is the one now playing. WatchPlayerScreenLambda
 * takes its inputs at construction and renders them when invoked. The single isPlayingNow flag
 * drives the border, play badge, title color and trailing marker together. The poster comes from
 * the movie rather than the episode, so every row of one movie shows the same image. The Context
 * is used only to build the Coil image request.
 */
package com.example.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.example.models.EpisodeItem
import com.example.models.MovieItem
import com.example.ui.theme.amberAccent
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurfaceElevated
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

/**
 * The row's values are fixed at construction, so a change in playing state needs a new instance to
 * be created and invoked.
 */
internal class WatchPlayerScreenLambda(
    private val isPlayingNow: Boolean,
    private val movie: MovieItem,
    private val ep: EpisodeItem,
    private val context: Context
) {
    /**
     * As an operator invoke, an instance can be called like a function inside composition.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The thumbnail frame is a fixed 98 by 58 dp. Clip comes before background and border,
            // so both follow the 10 dp rounded corners. The playing row gets a thicker amber
            // border, 1.5 dp instead of 1 dp.
            Box(
                modifier = Modifier
                    .width(98.dp)
                    .height(58.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(oledSurfaceElevated)
                    .border(
                        width = if (isPlayingNow) 1.5.dp else 1.dp,
                        color = if (isPlayingNow) amberAccent else oledBorder,
                        shape = RoundedCornerShape(10.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A blank poster URL skips both the image and the scrim, leaving the plain
                // elevated surface with only the play badge.
                if (movie.posterUrl.isNotBlank()) {
                    // Keying remember on the URL reuses one ImageRequest across recompositions and
                    // rebuilds it only when the poster changes.
                    val imageRequest = remember(movie.posterUrl) {
                        ImageRequest.Builder(context)
                            .data(movie.posterUrl)
                            .memoryCachePolicy(CachePolicy.ENABLED)
                            .diskCachePolicy(CachePolicy.ENABLED)
                            .crossfade(160)
                            .build()
                    }
                    // Crop fills the whole frame and cuts off whatever falls outside the 98 by 58
                    // shape.
                    AsyncImage(
                        model = imageRequest,
                        contentDescription = "${movie.title} ${ep.codeLabel} thumbnail",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    // This overlay is drawn after the image, so it sits on top. The gradient
                    // darkens toward the bottom, which keeps the centered badge readable over
                    // bright posters.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    colors = listOf(
                                        Color(0x33000000),
                                        Color(0x88000000)
                                    )
                                )
                            )
                    )
                }
                // The badge is drawn last, so it stays above the image and scrim. A playing row
                // gets a filled amber circle with a dark icon; other rows get a dark circle with
                // an amber icon.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(if (isPlayingNow) amberAccent else Color(0xCC0B0D14))
                        .border(1.dp, amberAccent.copy(alpha = 0.85f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Rounded.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (isPlayingNow) oledBackground else amberAccent
                    )
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) gives the text column all the width left after the thumbnail and spacer,
            // so long titles ellipsize instead of pushing the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                // For example, a codeLabel of S1E3 with a blank title and episode 3 shows "S1E3 •
                // Episode 3".
                Text(
                    text = "${ep.codeLabel} • ${
                        ep.title.ifBlank {
                            "Episode ${ep.episode}"
                        }
                    }",
                    style = MaterialTheme.typography.titleSmall.copy(
                        color = if (isPlayingNow) amberAccent else textPrimary,
                        fontWeight = FontWeight.Bold
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank duration leaves out both the 2 dp spacer and the text, so the title
                // stands alone.
                if (ep.duration.isNotBlank()) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = ep.duration,
                        style = MaterialTheme.typography.bodySmall.copy(color = textMuted)
                    )
                }
            }

            // Only the playing row adds a trailing amber rounded surface after the text column.
            if (isPlayingNow) {
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = amberAccent,
                ) {
                }
            }
        }
    }
}
