/*
 * Plays one title. VideoSourceParser decides how: a direct media URL plays in ExoPlayer with
 * on-screen controls, seek bar, fullscreen toggle and an up-next countdown; an embed page plays in
 * a prewarmed WebView whose page is masked until its branding script reports it clean; an invalid
 * source shows its reason. Each new URL starts a fresh player, and the old one is released.
 */
package com.example.widgets

import android.view.SurfaceView
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.services.ParsedVideoSource
import com.example.services.VideoSourceParser
import com.example.services.WebViewPrewarmer
import com.example.ui.theme.amberAccent
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurface
import com.example.ui.theme.statusRed
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Chooses one of three views from the parsed source and draws it centred on black. The caller owns
 * the fullscreen and next-episode state and only receives change requests through the callbacks.
 */
@Composable
fun SmartVideoPlayer(
    videoUrl: String,
    title: String,
    isFullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    hasNextEpisode: Boolean,
    nextEpisodeLabel: String?,
    autoNextEnabled: Boolean,
    onPlayNextEpisode: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Parsing runs once per URL; recompositions with the same videoUrl reuse the result.
    val source = remember(videoUrl) { VideoSourceParser.parse(videoUrl) }
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        // Keyed on the URL so every player state starts over with the next video.
        key(videoUrl) {
            // The Invalid branch shows the parser's badge label and reason as they come, with no
            // retry button.
            when (source) {
                is ParsedVideoSource.DirectNative -> NativeExoPlayer(
                    source, title, isFullscreen, onFullscreenChange,
                    hasNextEpisode, nextEpisodeLabel, autoNextEnabled, onPlayNextEpisode
                )
                // The parser hands back a plain page URL unchanged; rewritten YouTube and Drive
                // URLs and iframe snippets are framed in the safe iframe page instead.
                is ParsedVideoSource.EmbedWebView -> EmbedWebVideoPlayer(
                    source, loadDirectly = source.embedUrl == videoUrl.trim(), title, isFullscreen, onFullscreenChange
                )
                is ParsedVideoSource.Invalid -> Column(
                    Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(Icons.Rounded.ErrorOutline, contentDescription = null, tint = statusRed, modifier = Modifier.size(36.dp))
                    Text(source.badgeLabel, style = MaterialTheme.typography.labelMedium.copy(color = amberAccent))
                    Text(
                        source.reason,
                        style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * Owns one ExoPlayer for as long as it stays in the composition. The state holders below are
 * passed to NativeExoPlayerListener together with the player, and the overlay, the timers and the
 * countdown read them.
 */
@Composable
private fun NativeExoPlayer(
    source: ParsedVideoSource.DirectNative,
    title: String,
    isFullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    hasNextEpisode: Boolean,
    nextEpisodeLabel: String?,
    autoNextEnabled: Boolean,
    onPlayNextEpisode: () -> Unit
) {
    val context = LocalContext.current
    // Starts as not playing and buffering, so the spinner shows and the controls stay up until
    // playback begins.
    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(true) }
    // Zero means no known duration; the bottom bar then shows LIVE and no seek bar.
    val durationMs = remember { mutableLongStateOf(0L) }
    val playerError = remember { mutableStateOf<String?>(null) }
    // Seconds left in the up-next overlay; zero means no countdown is running.
    val upNextCountdown = remember { mutableIntStateOf(0) }
    var positionMs by remember { mutableLongStateOf(0L) }
    var showControls by remember { mutableStateOf(true) }
    // These two give the countdown effect the latest argument values. That effect is keyed only on
    // the countdown and would otherwise keep the values from its first run.
    val autoNext by rememberUpdatedState(autoNextEnabled)
    val playNext by rememberUpdatedState(onPlayNextEpisode)
    // No remember key is needed here. The caller's key(videoUrl) drops this whole composable on a
    // new URL, so a new player is built for it.
    val exoPlayer = remember {
        ExoPlayer.Builder(context).build().apply {
            // An HLS source gets its MIME type set, so ExoPlayer treats the stream as HLS whatever
            // the URL looks like. For other sources the type is null and is inferred from the URL.
            setMediaItem(
                MediaItem.Builder()
                    .setUri(source.url)
                    .setMimeType(if (source.isHls) MimeTypes.APPLICATION_M3U8 else null)
                    .build()
            )
            prepare()
            // Playback starts on its own as soon as the player is ready.
            playWhenReady = true
        }
    }

    // Keyed on the player, so the listener is attached once per player. The returned disposable
    // gets both the player and the listener, and it runs when this composable leaves the
    // composition.
    DisposableEffect(exoPlayer) {
        // The listener is built with hasNextEpisode and autoNextEnabled as they are on this first
        // run, plus the shared state holders.
        val listener = NativeExoPlayerListener(
            isPlaying, exoPlayer, hasNextEpisode, autoNextEnabled,
            isBuffering, durationMs, playerError, upNextCountdown
        )
        exoPlayer.addListener(listener)
        NativeExoPlayerDisposable(exoPlayer, listener)
    }
    // Follows the playhead for the seek bar while playing.
    LaunchedEffect(isPlaying.value) {
        // The do-while reads the position once even when not playing, so the seek bar stops at the
        // paused spot. When isPlaying changes, the running loop is cancelled and a new one starts.
        do {
            positionMs = exoPlayer.currentPosition
            // A 500 ms gap between reads, so the time label can lag the playhead by up to half a
            // second.
            delay(500)
        } while (isPlaying.value)
    }
    // Controls fade out after three seconds of playback; a tap brings them back.
    LaunchedEffect(showControls, isPlaying.value) {
        // Pausing, or a tap that hides the controls, restarts this effect. The timer runs only
        // while both values are true, and each restart begins the three seconds again.
        if (showControls && isPlaying.value) {
            delay(3000)
            showControls = false
        }
    }
    // Counts the up-next overlay down once a second and plays the next episode at zero, unless
    // auto-next has been switched off meanwhile.
    val countdown = upNextCountdown.intValue
    // Trace from 3: after one second the effect writes 2, the new key restarts it, and so on. The
    // run that sees 1 writes 0 and then calls playNext if auto-next is on. Writing 0 from Cancel
    // or Play now changes the key and cancels any pending delay.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            upNextCountdown.intValue = countdown - 1
            // The check uses the captured countdown, not the state, so the next episode plays only
            // on the step from 1 to 0.
            if (countdown == 1 && autoNext) playNext()
        }
    }

    // pointerInput(Unit) installs the tap detector once; taps on the player flip showControls.
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures { showControls = !showControls } },
        contentAlignment = Alignment.Center
    ) {
        // Read on each recomposition (playing and buffering changes), so the surface takes the
        // video's shape once its size is known.
        val videoSize = exoPlayer.videoSize
        // The display ratio allows for non-square pixels. 1920x1080 with pixel ratio 1 gives about
        // 1.78, and 1440x1080 with pixel ratio 1.33 gives the same 1.78. Until the size is known
        // (zero width or height), 16:9 is used.
        val ratio = if (videoSize.width > 0 && videoSize.height > 0) {
            videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
        } else {
            16f / 9f
        }
        // The factory runs once per AndroidView and hands its SurfaceView to the player; the
        // aspectRatio modifier is what reshapes it.
        AndroidView(
            factory = { SurfaceView(it).also(exoPlayer::setVideoSurfaceView) },
            modifier = Modifier.aspectRatio(ratio).testTag("player_native")
        )

        // An error takes precedence over the spinner, and further down it also hides the control
        // overlay.
        val error = playerError.value
        if (error != null) {
            PlayerErrorPanel(error, Color.Black.copy(alpha = 0.8f)) {
                // Clearing the message removes the panel. ExoPlayer stays idle after an error
                // until it is prepared again, so prepare() comes before play().
                playerError.value = null
                exoPlayer.prepare()
                exoPlayer.play()
            }
        } else if (isBuffering.value) {
            CircularProgressIndicator(color = amberAccent)
        }

        // Controls show while they are toggled on, and also whenever playback is paused, stopped
        // or ended. A paused player therefore always offers the play button.
        if (error == null && (showControls || !isPlaying.value)) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f))
            ) {
                Text(
                    title,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(12.dp),
                    style = MaterialTheme.typography.titleSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Play after the end first seeks to zero, because the player otherwise stays in
                // the ended state. In any other state play() resumes from the current position.
                IconButton(
                    onClick = {
                        if (isPlaying.value) {
                            exoPlayer.pause()
                        } else {
                            if (exoPlayer.playbackState == Player.STATE_ENDED) exoPlayer.seekTo(0L)
                            exoPlayer.play()
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(64.dp)
                ) {
                    Icon(
                        if (isPlaying.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = if (isPlaying.value) "Pause" else "Play",
                        tint = textPrimary,
                        modifier = Modifier.size(48.dp)
                    )
                }
                Row(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The duration is read here, so the time text and the slider change with the
                    // duration state.
                    val duration = durationMs.longValue
                    // Times come from formatPlaybackTime, for example "2:05 / 45:00".
                    Text(
                        if (duration > 0L) "${formatPlaybackTime(positionMs)} / ${formatPlaybackTime(duration)}" else "LIVE",
                        style = MaterialTheme.typography.labelSmall.copy(color = textPrimary)
                    )
                    // Live streams report no duration, so they get no seek bar.
                    if (duration > 0L) {
                        // The position is clamped to 0..duration because it can be read before the
                        // duration updates. Each drag step seeks the player at once and also sets
                        // positionMs, so the thumb follows without waiting for the 500 ms poll.
                        Slider(
                            value = positionMs.coerceIn(0L, duration).toFloat(),
                            onValueChange = {
                                positionMs = it.toLong()
                                exoPlayer.seekTo(positionMs)
                            },
                            valueRange = 0f..duration.toFloat(),
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 8.dp),
                            colors = SliderDefaults.colors(
                                thumbColor = amberAccent,
                                activeTrackColor = amberAccent,
                                inactiveTrackColor = oledBorder
                            )
                        )
                    } else {
                        // An empty weighted box takes the slider's place, so the buttons stay at
                        // the right edge.
                        Box(Modifier.weight(1f))
                    }
                    if (hasNextEpisode) {
                        // The skip button calls onPlayNextEpisode directly and leaves the
                        // countdown alone.
                        IconButton(onClick = onPlayNextEpisode) {
                            Icon(Icons.Rounded.SkipNext, contentDescription = "Next episode", tint = textPrimary)
                        }
                    }
                    // Only asks for the opposite of the caller's current isFullscreen; the caller
                    // decides the layout change.
                    IconButton(onClick = { onFullscreenChange(!isFullscreen) }) {
                        Icon(
                            if (isFullscreen) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
                            contentDescription = if (isFullscreen) "Exit fullscreen" else "Fullscreen",
                            tint = textPrimary
                        )
                    }
                }
            }
        }

        // The overlay also needs autoNextEnabled as it is now. Switching auto-next off hides the
        // overlay while the countdown keeps running, and the next episode is then not played.
        if (countdown > 0 && autoNextEnabled) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(12.dp),
                shape = RoundedCornerShape(12.dp),
                color = oledSurface.copy(alpha = 0.95f)
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Shows the remaining seconds, for example "Up next in 3s".
                    Text("Up next in ${countdown}s", style = MaterialTheme.typography.labelSmall.copy(color = amberAccent))
                    nextEpisodeLabel?.let {
                        Text(it, style = MaterialTheme.typography.titleSmall.copy(color = textPrimary), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Cancel only zeroes the countdown, which hides the overlay and stops the
                        // timer.
                        TextButton(onClick = { upNextCountdown.intValue = 0 }) { Text("Cancel", color = textMuted) }
                        // Play now zeroes the countdown first so the timer cannot also call
                        // playNext, then plays the next episode.
                        Button(
                            onClick = {
                                upNextCountdown.intValue = 0
                                onPlayNextEpisode()
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = amberAccent, contentColor = oledBackground)
                        ) { Text("Play now", fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
    }
}

/**
 * The state holders below are handed to the WebView's client, its chrome client and the JavaScript
 * bridges. This composable reads them to choose what to draw: the page, its mask, the error panel
 * or the page's own fullscreen view.
 */
@Composable
private fun EmbedWebVideoPlayer(
    source: ParsedVideoSource.EmbedWebView,
    loadDirectly: Boolean,
    title: String,
    isFullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit
) {
    val context = LocalContext.current
    val isPageLoading = remember { mutableStateOf(true) }
    val isBrandingReady = remember { mutableStateOf(false) }
    // Each change of this counter restarts the eight-second reveal timer below.
    val loadEpoch = remember { mutableIntStateOf(0) }
    val canGoBack = remember { mutableStateOf(false) }
    val webError = remember { mutableStateOf<String?>(null) }
    val customView = remember { mutableStateOf<View?>(null) }
    val customViewCallback = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    // Kept so that back navigation, retry and disposal can reach the WebView currently shown.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Bumped by Retry and used as the key that rebuilds the WebView.
    var attempt by remember { mutableIntStateOf(0) }
    val fullscreenChange by rememberUpdatedState(onFullscreenChange)
    // Remembered once, and it reads fullscreenChange on each call. The clients built in the
    // factory therefore keep reaching the caller's latest callback.
    val applyFullscreen: (Boolean) -> Unit = remember { { enable -> fullscreenChange(enable) } }

    // Runs once. The disposable gets both contexts, the fullscreen callback holder and the WebView
    // holder, and it runs when this player leaves the composition.
    DisposableEffect(Unit) {
        EmbedWebVideoPlayerDisposable(context.applicationContext, context, customViewCallback, webViewRef)
    }
    // Leaving fullscreen from outside the page (back, or the screen) also closes the page's own
    // fullscreen view.
    LaunchedEffect(isFullscreen) {
        // Only the hiding direction is handled here; entering fullscreen is left to the page.
        if (!isFullscreen) customViewCallback.value?.onCustomViewHidden()
    }
    // A page whose script never reports back is revealed after eight seconds per navigation.
    LaunchedEffect(loadEpoch.intValue) {
        // Keyed on loadEpoch, so every new navigation restarts the wait.
        delay(8000)
        isPageLoading.value = false
        // Both flags are forced, so the mask condition below turns false.
        isBrandingReady.value = true
    }
    // Back steps through the page's history only when there is history and the player is not
    // fullscreen. Otherwise back goes to other handlers.
    BackHandler(enabled = canGoBack.value && !isFullscreen) { webViewRef.value?.goBack() }

    Box(Modifier.fillMaxSize()) {
        // A retry builds a new WebView, since one whose renderer stopped cannot be used again.
        key(attempt) {
            AndroidView(
                factory = { ctx ->
                    WebViewPrewarmer.acquire(ctx).apply {
                        // One client instance serves as the page client and also supplies
                        // injectStylingAndBranding to the chrome client.
                        val client = BrandWebViewClient(isPageLoading, isBrandingReady, loadEpoch, canGoBack, webError)
                        webViewClient = client
                        webChromeClient = FullscreenChromeClient(
                            client::injectStylingAndBranding, customView, customViewCallback, applyFullscreen
                        )
                        // Page scripts call these bridges by the names "AndroidBrandBridge" and
                        // "AndroidFullscreenBridge", so the names must match those scripts.
                        addJavascriptInterface(PlaybackJsBridge(this, isPageLoading, isBrandingReady, loadEpoch), "AndroidBrandBridge")
                        addJavascriptInterface(FullscreenJsBridge(ctx, applyFullscreen), "AndroidFullscreenBridge")
                        // Set before loading, so the holder already points at this view when the
                        // page starts.
                        webViewRef.value = this
                        // A plain page URL loads as it is. Anything else is wrapped in the HTML
                        // from buildSafeIframeHtml and loaded with the embed URL as its base, so
                        // relative links and the page origin resolve against that URL.
                        if (loadDirectly) {
                            loadUrl(source.embedUrl)
                        } else {
                            val html = VideoSourceParser.buildSafeIframeHtml(source.embedUrl, source.referrerPolicy)
                            loadDataWithBaseURL(source.embedUrl, html, "text/html", "utf-8", null)
                        }
                    }
                },
                modifier = Modifier.fillMaxSize().testTag("player_embed"),
                // Only a WebView dropped by a retry is destroyed here; the current one is torn down
                // by EmbedWebVideoPlayerDisposable.
                onRelease = { if (it !== webViewRef.value) it.destroy() }
            )
        }
        // The page's fullscreen view is drawn over the WebView and fills the box. key(view) builds
        // a new AndroidView for each new view, because the factory runs only once.
        customView.value?.let { view ->
            key(view) { AndroidView(factory = { view }, modifier = Modifier.fillMaxSize()) }
        }
        val error = webError.value
        if (error != null) {
            // The panel is opaque black, so the failed page stays hidden behind it.
            PlayerErrorPanel(error, Color.Black) {
                webError.value = null
                // The holder is cleared before attempt changes. When the old WebView is released
                // it no longer matches webViewRef, so onRelease destroys it.
                webViewRef.value = null
                attempt++
            }
        } else if (isPageLoading.value || !isBrandingReady.value) {
            // Covers the page until the branding script has cleaned it.
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
            ) {
                // The mask shows the title and the source badge while the page is covered.
                CircularProgressIndicator(color = amberAccent)
                Text(title, style = MaterialTheme.typography.labelMedium.copy(color = textMuted), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(source.badgeLabel, style = MaterialTheme.typography.labelSmall.copy(color = amberAccent))
            }
        }
    }
}

/**
 * Splits milliseconds into whole hours, minutes and seconds and drops fractions: 125000 gives
 * "2:05", and 3725000 gives "1:02:05". Locale.US keeps ASCII digits whatever the device locale.
 */
private fun formatPlaybackTime(ms: Long): String {
    val totalSeconds = ms / 1000L
    val hours = totalSeconds / 3600L
    val minutes = totalSeconds % 3600L / 60L
    val seconds = totalSeconds % 60L
    // Hours appear only when non-zero, and minutes then take two digits.
    return if (hours > 0L) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%d:%02d", minutes, seconds)
    }
}

// A player's error message over [background], with a Retry button that runs [onRetry].
@Composable
private fun PlayerErrorPanel(error: String, background: Color, onRetry: () -> Unit) {
    // Fills the whole player area and centres the message and button.
    Column(
        Modifier
            .fillMaxSize()
            .background(background)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        Text(error, style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary), textAlign = TextAlign.Center)
        // The button resets nothing itself; onRetry decides what to reset.
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(containerColor = amberAccent, contentColor = oledBackground)
        ) { Text("Retry", fontWeight = FontWeight.Bold) }
    }
}
