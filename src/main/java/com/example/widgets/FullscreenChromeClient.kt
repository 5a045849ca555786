/*
 * Runs styling injection as page load progresses and keeps the caller's custom-view state in step
 * with the WebView's requests to show or hide a custom fullscreen view.
 */
package com.example.widgets

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// ─────────────────────────── Fullscreen Chrome Client ─────────────────
class FullscreenChromeClient(
    private val injectStylingAndBranding: (WebView, Boolean) -> Unit,
    customViewState: MutableState<View?>,
    customViewCallbackState: MutableState<WebChromeClient.CustomViewCallback?>,
    private val applyFullscreen: (Boolean) -> Unit
) : WebChromeClient() {

    private var customView by customViewState
    private var customViewCallback by customViewCallbackState

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // Progress from 15 to 95 injects with false and 100 injects with true; below 15 and from
        // 96 to 99 nothing runs, e.g. 50 injects false, 97 skips.
        if (newProgress in 15..95) {
            injectStylingAndBranding(view, false)
        } else if (newProgress >= 100) {
            injectStylingAndBranding(view, true)
        }
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        // The view and callback go into shared state so the caller can display the view and
        // onHideCustomView can later notify the WebView.
        customView         = view
        customViewCallback = callback
        applyFullscreen(true)
    }

    override fun onHideCustomView() {
        customView = null
        // The WebView is notified before the callback is cleared; a hide with no stored callback
        // skips the notification.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        applyFullscreen(false)
    }
}
