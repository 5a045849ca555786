/*
 * Page scripts report navigation and branding milestones through this bridge, which writes them
 * into Compose state owned by the caller, always posting each write to the WebView's UI thread.
 */
package com.example.widgets

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// ─────────────────────────── Bridge to track WebView page loading ─────────────────
class PlaybackJsBridge(
    private val webView: WebView,
    isPageLoadingState: MutableState<Boolean>,
    isBrandingReadyState: MutableState<Boolean>,
    loadEpochState: MutableIntState
) {
    /**
     * Delegates read and write the caller's state objects directly, so observers recompose on
     * every change.
     */
    private var isPageLoading by isPageLoadingState
    private var isBrandingReady by isBrandingReadyState
    private var loadEpoch by loadEpochState

    @JavascriptInterface
    fun onNavigationStart() {
        webView.post {
            isPageLoading = true
            isBrandingReady = false
            // Bumping the epoch lets observers tell one navigation from the next, even when the
            // flags end up the same.
            loadEpoch++
        }
    }

    @JavascriptInterface
    fun onBrandingReady() {
        webView.post {
            isBrandingReady = true
            isPageLoading = false
        }
    }
}
