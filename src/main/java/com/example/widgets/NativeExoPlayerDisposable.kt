/*
 * Detaches the shared listener, then releases the ExoPlayer, once its Compose disposable effect
 * ends.
 */
package com.example.widgets

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class NativeExoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: NativeExoPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
