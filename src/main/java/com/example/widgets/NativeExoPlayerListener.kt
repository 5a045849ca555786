/*
 * Copies ExoPlayer events into Compose state that the player UI reads: playing, buffering,
 * duration, error text and an up-next countdown. A ready state clears any earlier error, and an
 * error always ends buffering.
 */
package com.example.widgets

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class NativeExoPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val hasNextEpisode: Boolean,
    private val autoNextEnabled: Boolean,
    private val isBufferingState: MutableState<Boolean>,
    private val durationMsState: MutableLongState,
    private val playerErrorState: MutableState<String?>,
    private val upNextCountdownState: MutableIntState
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        isBufferingState.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_READY) {
            // ExoPlayer reports an unknown duration as a negative value, so it is clamped to 0
            // here.
            durationMsState.longValue = exoPlayer.duration.coerceAtLeast(0L)
            playerErrorState.value = null
        }
        if (playbackState == Player.STATE_ENDED && hasNextEpisode && autoNextEnabled) {
            // The countdown starts at 5 only when playback ends, a next episode exists and
            // auto-next is on; otherwise it is left unchanged.
            upNextCountdownState.intValue = 5
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        isBufferingState.value = false
        // Uses a fixed message when the exception has no localized message, so a non-null value
        // always signals an error.
        playerErrorState.value = error.localizedMessage
            ?: "Playback failed. Check your connection or stream URL."
    }
}
