/*
 * Tears down an embedded web video player when its Compose disposable effect ends. First it
 * dismisses any fullscreen custom view. Then it restores the orientation and system bars on an
 * activity. It then stops and destroys the WebView held in the shared state and clears that state.
 * Last, it asks WebViewPrewarmer to schedule a new prewarm.
 */
package com.example.widgets

import android.content.Context
import android.content.pm.ActivityInfo
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.example.screens.findActivity
import com.example.services.WebViewPrewarmer

class EmbedWebVideoPlayerDisposable(
    private val appContext: Context,
    private val context: Context,
    private val customViewCallbackState: MutableState<WebChromeClient.CustomViewCallback?>,
    private val webViewRefState: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        runCatching {
            // Wrapped in runCatching so an exception from the callback does not skip the
            // orientation, bar and WebView cleanup below.
            customViewCallbackState.value?.onCustomViewHidden()
        }
        // Leave fullscreen: release the orientation lock and bring the system bars back
        appContext.findActivity()?.also { activity ->
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        } ?: context.findActivity()?.also { activity ->
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            // Only one activity is restored: context is used only when appContext resolves to no
            // activity, since the first also block returns a non-null activity.
            WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
        webViewRefState.value?.also { view ->
            runCatching {
                // Loading a blank page and pausing before destroy stops playback and network
                // activity first, and runCatching keeps a failure here from skipping the reset
                // below.
                view.stopLoading()
                view.loadUrl("about:blank")
                view.onPause()
                view.removeAllViews()
                view.destroy()
            }
        }
        // Cleared even if destroy threw, so no state still refers to a destroyed WebView.
        webViewRefState.value = null
        WebViewPrewarmer.schedulePrewarm(appContext)
    }
}
