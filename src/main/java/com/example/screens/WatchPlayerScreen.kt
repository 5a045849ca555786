/*
 * Builds the playback screen for a single movie or series: a video player with a top bar, and
 * below it an episode control bar, title details and a season-filtered episode list. All screen
 * state lives in remembered Compose state inside WatchPlayerScreen; currentEpisodeIndex is the
 * single source for which episode plays, and the URL, title, next-episode label and list
 * highlights are all derived from it on each recomposition. Tapping an episode, Prev/Next, or the
 * player's next-episode callback only change that index, and the rest recomputes. Fullscreen is a
 * second piece of state that also changes the hosting Activity's orientation and system bars, so
 * it is only toggled through applyFullscreenOrientation.
 */
package com.example.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.models.MediaType
import com.example.models.MovieItem
import com.example.services.VideoSourceParser
import com.example.ui.theme.amberAccent
import com.example.ui.theme.amberAccentSoft
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurface
import com.example.ui.theme.oledSurfaceElevated
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.widgets.AgeRatingBadge
import com.example.widgets.SmartVideoPlayer

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WatchPlayerScreen(
    movie: MovieItem,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // findActivity can return null when the composition is not hosted in an Activity; every window
    // or orientation change below is then skipped, while the layout still switches modes.
    val activity = remember(context) { context.findActivity() }
    // Re-read only when the movie id or its episode list changes, so recompositions driven by
    // playback state do not rebuild the list.
    val sortedEpisodes = remember(movie.id, movie.episodes) { movie.sortedEpisodes }
    // Keyed on the episode list, so the season tabs follow any change to it.
    val seasons = remember(sortedEpisodes) { movie.seasons }
    // Not keyed on the movie, so fullscreen mode survives a change of movie for as long as this
    // screen stays composed.
    var isFullscreen by remember { mutableStateOf(false) }
    // Position in sortedEpisodes, not an episode number; reset to 0 whenever a different movie id
    // arrives.
    var currentEpisodeIndex by remember(movie.id) { mutableIntStateOf(0) }
    // Falls back to season 1 when there are no seasons, which only matters for the tab highlight.
    var selectedSeason by remember(movie.id) { mutableIntStateOf(seasons.firstOrNull() ?: 1) }
    // Unkeyed like isFullscreen, so the user's Auto-Next choice carries over between movies shown
    // by this same screen.
    var autoNextEnabled by remember { mutableStateOf(true) }

    // A SERIES with no episodes is treated like a movie: no episode controls, and movie.videoUrl
    // is played.
    val isSeries = movie.type == MediaType.SERIES && sortedEpisodes.isNotEmpty()
    // isSeries guarantees a non-empty list, so lastIndex is at least 0 and coerceIn cannot be
    // given an inverted range; without that guard coerceIn(0, -1) would throw on an empty list.
    val currentEpisode = if (isSeries) sortedEpisodes.getOrNull(currentEpisodeIndex.coerceIn(0, sortedEpisodes.lastIndex)) else null
    // An episode with a null or blank URL falls back to the movie's own URL, so the player always
    // receives movie.videoUrl at worst.
    val activeVideoUrl = currentEpisode?.videoUrl?.takeIf { it.isNotBlank() } ?: movie.videoUrl
    // Parsed only when the active URL changes, not on every recomposition.
    val activeSourceBadge = remember(activeVideoUrl) { VideoSourceParser.parse(activeVideoUrl).badgeLabel }
    // For an episode the player title joins movie title, episode code label and episode title with
    // a bullet; for a movie it is just the movie title.
    val activeTitleLabel = if (currentEpisode != null) {
        "${movie.title} • ${currentEpisode.codeLabel} ${currentEpisode.title}"
    } else {
        movie.title
    }
    // Both flags use the raw index; with 5 episodes lastIndex is 4, so index 0 gives no Prev and
    // index 4 gives no Next.
    val hasPrevEpisode = isSeries && currentEpisodeIndex > 0
    val hasNextEpisode = isSeries && currentEpisodeIndex < sortedEpisodes.lastIndex
    // Label of the episode at index + 1, handed to the player; null when there is none, which
    // hasNextEpisode already rules out.
    val nextEpisodeLabel = if (hasNextEpisode) {
        val next = sortedEpisodes[currentEpisodeIndex + 1]
        "${next.codeLabel} • ${next.title}"
    } else {
        null
    }

    // Keep the season tabs in sync with the episode being played
    LaunchedEffect(currentEpisode?.season) {
        // Only fires when the playing episode's season changes, for example auto-next moving from
        // the last episode of season 1 into season 2, so a tab the user picked by hand is not
        // overridden while playback stays in the same season.
        currentEpisode?.let { selectedSeason = it.season }
    }

    // Switches between landscape with hidden system bars and the normal layout
    fun applyFullscreenOrientation(enable: Boolean) {
        // Set before touching the window so the layout switches even when no Activity was found.
        isFullscreen = enable
        activity?.let { act ->
            val controller = WindowCompat.getInsetsController(act.window, act.window.decorView)
            if (enable) {
                // Forcing landscape may recreate the Activity depending on its configChanges;
                // state here is plain remember, not rememberSaveable.
                act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                // With bars hidden, a swipe brings them back briefly over the content instead of
                // permanently exiting immersive mode.
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                // UNSPECIFIED hands orientation back to the system instead of forcing portrait, so
                // a device held in landscape stays there.
                act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // Keeps the display awake for as long as this screen is composed; onDispose clears the flag so
    // it does not leak to later screens. Keyed on activity so a new Activity gets the flag and the
    // old one is cleared.
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Back in fullscreen only leaves fullscreen; a second back then calls onBack.
    BackHandler {
        if (isFullscreen) {
            applyFullscreenOrientation(enable = false)
        } else {
            onBack()
        }
    }

    // In fullscreen the background turns black and the safe-drawing inset padding is dropped, so
    // the player can cover the area of the hidden system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(if (isFullscreen) Color.Black else oledBackground)
            .then(if (isFullscreen) Modifier else Modifier.windowInsetsPadding(WindowInsets.safeDrawing))
    ) {
        // The top bar exists only in normal mode, so its back button never runs while fullscreen.
        if (!isFullscreen) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(oledBackground)
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Calls onBack directly rather than through BackHandler; that is equivalent
                // because this button is only shown when not fullscreen.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.testTag("watch_back_button")
                ) {
                    Icon(
                        Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = "Back",
                        tint = textPrimary
                    )
                }
                // weight(1f) lets the titles take the space left after the back button and
                // ellipsize instead of pushing it off screen.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = movie.title,
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = textPrimary,
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Shows the badgeLabel derived from the active URL, so it changes when an
                    // episode with its own URL starts.
                    Text(
                        text = activeSourceBadge,
                        style = MaterialTheme.typography.labelSmall.copy(color = amberAccent),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        // The player is recomposed with a new videoUrl whenever currentEpisodeIndex points at a
        // different episode; it reports fullscreen requests back through
        // applyFullscreenOrientation so orientation and bars stay in step with isFullscreen.
        SmartVideoPlayer(
            videoUrl = activeVideoUrl,
            title = activeTitleLabel,
            isFullscreen = isFullscreen,
            onFullscreenChange = { applyFullscreenOrientation(it) },
            hasNextEpisode = hasNextEpisode,
            nextEpisodeLabel = nextEpisodeLabel,
            autoNextEnabled = autoNextEnabled,
            onPlayNextEpisode = {
                if (hasNextEpisode) {
                    // The guard uses hasNextEpisode from the composition that built this lambda,
                    // so a call from the player at the last episode leaves the index unchanged.
                    currentEpisodeIndex += 1
                }
            },
            modifier = if (isFullscreen) {
                // Fullscreen lets the player fill the Column; otherwise it is a full-width 16:9
                // box with the list below it.
                Modifier.fillMaxSize()
            } else {
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
            }
        )

        if (!isFullscreen) {
            // weight(1f) gives the list whatever height remains under the top bar and the 16:9
            // player.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(oledBackground),
                contentPadding = PaddingValues(bottom = 28.dp)
            ) {
                // currentEpisode is non-null whenever isSeries is true; the extra check lets the
                // compiler smart-cast it for the texts below.
                if (isSeries && currentEpisode != null) {
                    // Fixed keys keep these header items distinct from the episode rows that
                    // follow.
                    item(key = "episode_control_bar") {
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            shape = RoundedCornerShape(14.dp),
                            color = oledSurface,
                            border = BorderStroke(1.dp, oledBorder)
                        ) {
                            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        Text(
                                            "NOW PLAYING • ${currentEpisode.codeLabel}",
                                            style = MaterialTheme.typography.labelSmall.copy(color = amberAccent)
                                        )
                                        Spacer(Modifier.height(2.dp))
                                        // A blank episode title falls back to its number, for
                                        // example "Episode 3".
                                        Text(
                                            currentEpisode.title.ifBlank { "Episode ${currentEpisode.episode}" },
                                            style = MaterialTheme.typography.titleMedium.copy(color = textPrimary),
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.Start
                                    ) {
                                        Text(
                                            "Auto-Next",
                                            style = MaterialTheme.typography.labelMedium.copy(color = textMuted)
                                        )
                                        Spacer(Modifier.width(6.dp))
                                        // Only flips autoNextEnabled, which is passed to the
                                        // player; what happens at the end of an episode is decided
                                        // there.
                                        Switch(
                                            checked = autoNextEnabled,
                                            onCheckedChange = { autoNextEnabled = it },
                                            modifier = Modifier.testTag("auto_next_switch"),
                                            colors = SwitchDefaults.colors(
                                                checkedThumbColor = oledBackground,
                                                checkedTrackColor = amberAccent,
                                                uncheckedThumbColor = textMuted,
                                                uncheckedTrackColor = oledSurfaceElevated
                                            )
                                        )
                                    }
                                }
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.Top,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    // clickable(enabled) blocks taps on the first episode, and the
                                    // inner check repeats the same bound before decrementing.
                                    Surface(
                                        modifier = Modifier
                                            .weight(1f)
                                            .testTag("prev_episode_button")
                                            .clip(RoundedCornerShape(10.dp))
                                            .clickable(enabled = hasPrevEpisode) {
                                                if (hasPrevEpisode) currentEpisodeIndex -= 1
                                            },
                                        shape = RoundedCornerShape(10.dp),
                                        color = oledSurfaceElevated,
                                        border = BorderStroke(1.dp, oledBorder)
                                    ) {
                                        Row(
                                            Modifier
                                                .padding(vertical = 10.dp),
                                            horizontalArrangement = Arrangement.Center,
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Icon(
                                                Icons.Rounded.SkipPrevious,
                                                contentDescription = null,
                                                modifier = Modifier.size(18.dp),
                                                tint = if (hasPrevEpisode) textPrimary else textMuted.copy(alpha = 0.4f)
                                            )
                                            Spacer(Modifier.width(4.dp))
                                            Text(
                                                "Prev Ep",
                                                style = MaterialTheme.typography.labelLarge.copy(
                                                    color = if (hasPrevEpisode) textPrimary else textMuted.copy(alpha = 0.4f)
                                                )
                                            )
                                        }
                                    }
                                    // The Next button is filled amber and borderless when a next
                                    // episode exists, and falls back to the same grey bordered
                                    // look as Prev otherwise.
                                    Surface(
                                        modifier = Modifier
                                            .weight(1f)
                                            .testTag("next_episode_button")
                                            .clip(RoundedCornerShape(10.dp))
                                            .clickable(enabled = hasNextEpisode) {
                                                // Same bound as the player's callback: no increment
                                                // past lastIndex.
                                                if (hasNextEpisode) currentEpisodeIndex += 1
                                            },
                                        shape = RoundedCornerShape(10.dp),
                                        color = if (hasNextEpisode) amberAccent else oledSurfaceElevated,
                                        border = if (hasNextEpisode) null else BorderStroke(1.dp, oledBorder)
                                    ) {
                                        Row(
                                            Modifier
                                                .padding(vertical = 10.dp),
                                            horizontalArrangement = Arrangement.Center,
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Text(
                                                "Next Ep",
                                                style = MaterialTheme.typography.labelLarge.copy(
                                                    color = if (hasNextEpisode) oledBackground else textMuted.copy(alpha = 0.4f),
                                                    fontWeight = FontWeight.Bold
                                                )
                                            )
                                            Spacer(Modifier.width(4.dp))
                                            Icon(
                                                Icons.Rounded.SkipNext,
                                                contentDescription = null,
                                                modifier = Modifier.size(18.dp),
                                                tint = if (hasNextEpisode) oledBackground else textMuted.copy(alpha = 0.4f)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Shown for movies and series alike, directly under the episode bar when there is
                // one.
                item(key = "title_info") {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(
                            text = movie.title,
                            style = MaterialTheme.typography.headlineMedium.copy(
                                color = textPrimary,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            if (movie.rating.isNotBlank()) {
                                // Only drawn when a rating string is present.
                                AgeRatingBadge(
                                    rating = movie.rating
                                )
                            }
                            if (movie.year.isNotBlank()) {
                                InfoChip(movie.year)
                            }
                            // Only a MOVIE with a non-blank duration shows its duration; series,
                            // and movies without a duration, show the highlighted displayBadge
                            // chip instead.
                            if (movie.type == MediaType.MOVIE && movie.duration.isNotBlank()) {
                                InfoChip(movie.duration)
                            } else {
                                InfoChip(movie.displayBadge, highlight = true)
                            }
                            // Tags are shown uppercased, one chip each, in list order.
                            movie.tags.forEach { tag ->
                                InfoChip(tag.uppercase())
                            }
                        }
                        // The category row is omitted entirely when there are no categories, so no
                        // empty gap is left.
                        if (movie.categories.isNotEmpty()) {
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                movie.categories.forEach { cat ->
                                    Surface(
                                        shape = RoundedCornerShape(16.dp),
                                        color = oledSurface,
                                        border = BorderStroke(1.dp, oledBorder)
                                    ) {
                                        Text(
                                            cat,
                                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                            style = MaterialTheme.typography.labelMedium.copy(color = textMuted)
                                        )
                                    }
                                }
                            }
                        }
                        // Empty or whitespace-only descriptions produce no card.
                        if (movie.description.isNotBlank()) {
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                color = oledSurface,
                                border = BorderStroke(1.dp, oledBorder)
                            ) {
                                Text(
                                    text = movie.description,
                                    modifier = Modifier.padding(14.dp),
                                    style = MaterialTheme.typography.bodyMedium.copy(color = textMuted)
                                )
                            }
                        }
                    }
                }

                // Season tabs and episode rows are added only for a series with episodes.
                if (isSeries) {
                    item(key = "season_tabs") {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 6.dp)
                        ) {
                            Text(
                                "Episodes",
                                style = MaterialTheme.typography.titleLarge.copy(color = textPrimary),
                                modifier = Modifier.padding(horizontal = 16.dp)
                            )
                            Spacer(Modifier.height(10.dp))
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Season values double as item keys, so each season may appear
                                // only once in seasons or LazyRow will reject the duplicate key.
                                items(seasons, key = { it }) { season ->
                                    val selected = selectedSeason == season
                                    Surface(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(16.dp))
                                            .clickable { selectedSeason = season },
                                        shape = RoundedCornerShape(16.dp),
                                        color = if (selected) amberAccent else oledSurfaceElevated,
                                        border = if (selected) null else BorderStroke(1.dp, oledBorder)
                                    ) {
                                        Text(
                                            "Season $season",
                                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                            style = MaterialTheme.typography.labelLarge.copy(
                                                color = if (selected) oledBackground else textPrimary,
                                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                                            )
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                        }
                    }

                    // Recomputed on each recomposition from the full list, so a row's position
                    // here differs from its index in sortedEpisodes.
                    val episodesForSeason = sortedEpisodes.filter { it.season == selectedSeason }
                    // Rows are keyed by season, episode and title together; two episodes sharing
                    // all three would give duplicate keys, which LazyColumn rejects.
                    items(episodesForSeason, key = { "${it.season}_${it.episode}_${it.title}" }) { episode ->
                        val actualIndex = sortedEpisodes.indexOf(episode)
                        val isCurrent = actualIndex == currentEpisodeIndex
                        val isUpNext = actualIndex == currentEpisodeIndex + 1
                        // Status comes purely from position: with currentEpisodeIndex 3, index 3
                        // is PLAYING, 4 is NEXT, 0 to 2 are WATCHED and 5 onward UNWATCHED,
                        // whether or not they were actually watched.
                        val stateLabel = when {
                            isCurrent -> "PLAYING"
                            isUpNext -> "NEXT"
                            actualIndex < currentEpisodeIndex -> "WATCHED"
                            else -> "UNWATCHED"
                        }
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 4.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .clickable {
                                    // Jumps playback straight to this episode; the season tab then
                                    // follows through the LaunchedEffect if the season differs.
                                    currentEpisodeIndex = actualIndex
                                },
                            shape = RoundedCornerShape(14.dp),
                            color = if (isCurrent) amberAccentSoft else oledSurface,
                            border = BorderStroke(
                                1.dp,
                                when {
                                    // The border highlights the playing row fully and the up-next
                                    // row at 45 percent alpha, and leaves every other row with the
                                    // plain border.
                                    isCurrent -> amberAccent
                                    isUpNext -> amberAccent.copy(alpha = 0.45f)
                                    else -> oledBorder
                                }
                            ),
                            tonalElevation = if (isCurrent) 0.dp else 1.dp
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Image and placeholder share one fixed size so every row lines up
                                // whatever the thumbnail source.
                                val fixedThumbModifier = Modifier
                                    .width(114.dp)
                                    .height(64.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                // Episodes have no image of their own, so the row shows the
                                // movie's poster; if it is blank previewUrl is null and a text
                                // placeholder is drawn instead.
                                val previewUrl = movie.posterUrl.takeIf { it.isNotBlank() }
                                if (previewUrl != null) {
                                    // Cache keys add season and episode to the URL, so rows that
                                    // share one image, such as the movie-image fallback, each get
                                    // their own cache entry; crossfade is off so scrolled-back
                                    // rows redraw without fading.
                                    AsyncImage(
                                        model = ImageRequest.Builder(context)
                                            .data(previewUrl)
                                            .crossfade(false)
                                            .memoryCacheKey("watch_thumb_${previewUrl}_${episode.season}_${episode.episode}")
                                            .diskCacheKey("watch_thumb_${previewUrl}_${episode.season}_${episode.episode}")
                                            .build(),
                                        contentDescription = episode.title,
                                        contentScale = ContentScale.Crop,
                                        modifier = fixedThumbModifier
                                    )
                                } else {
                                    Surface(
                                        modifier = fixedThumbModifier,
                                        color = oledSurfaceElevated
                                    ) {
                                        // Placeholder shows the episode code label centred in
                                        // amber.
                                        Box(contentAlignment = Alignment.Center) { Text(episode.codeLabel, color = amberAccent) }
                                    }
                                }
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    // Up to two lines here, unlike the one-line title in the
                                    // control bar.
                                    Text(
                                        episode.title.ifBlank { "Episode ${episode.episode}" },
                                        style = MaterialTheme.typography.titleSmall.copy(color = textPrimary),
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        "${episode.codeLabel} • $stateLabel",
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            color = when {
                                                isCurrent -> amberAccent
                                                isUpNext -> amberAccent
                                                else -> textMuted
                                            }
                                        )
                                    )
                                    // The duration line and its spacer are skipped together when
                                    // the duration is blank, so no extra gap appears.
                                    if (episode.duration.isNotBlank()) {
                                        Spacer(Modifier.height(2.dp))
                                        Text(
                                            episode.duration,
                                            style = MaterialTheme.typography.labelSmall.copy(color = textMuted)
                                        )
                                    }
                                }
                                // Only the playing and up-next rows get a trailing marker: a play
                                // symbol for the current one and a skip symbol for the next one.
                                if (isUpNext || isCurrent) {
                                    Surface(
                                        shape = RoundedCornerShape(10.dp),
                                        color = amberAccent.copy(alpha = 0.2f),
                                        border = BorderStroke(1.dp, amberAccent.copy(alpha = 0.65f))
                                    ) {
                                        Text(
                                            if (isCurrent) "▶" else "⏭",
                                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                                            color = amberAccent,
                                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun InfoChip(label: String, highlight: Boolean = false) {
    // Highlighted chips, used here for the displayBadge, get the soft amber fill, a
    // half-transparent amber border and amber text; others are grey with primary text.
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = if (highlight) amberAccentSoft else oledSurfaceElevated,
        border = BorderStroke(1.dp, if (highlight) amberAccent.copy(alpha = 0.5f) else oledBorder)
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall.copy(
                color = if (highlight) amberAccent else textPrimary,
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}

// Walks the ContextWrapper chain up to the hosting Activity, if any
internal fun Context.findActivity(): Activity? {
    // Starts at the given context and unwraps one layer per pass.
    var current = this
    while (current is ContextWrapper) {
        // Checked before unwrapping because Activity is itself a ContextWrapper and would
        // otherwise be skipped.
        if (current is Activity) return current
        // Moves one level down the wrapper chain, for example out of a theme wrapper toward the
        // Activity beneath it.
        current = current.baseContext
    }
    // Reached when the chain ends in a context that is not a wrapper without passing an Activity.
    return null
}
