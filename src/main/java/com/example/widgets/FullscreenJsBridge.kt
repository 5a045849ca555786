/*
 * Exposes two JavaScript-callable methods that pass fullscreen requests from page scripts to the
 * applyFullscreen callback.
 */
package com.example.widgets

import android.content.Context
import android.webkit.JavascriptInterface
import com.example.screens.findActivity

// ─────────────────────────── JS Fullscreen Bridge ─────────────────
// Lets page scripts switch the player in and out of fullscreen on the UI thread.
class FullscreenJsBridge(
    private val ctx: Context,
    private val applyFullscreen: (Boolean) -> Unit
) {
    /**
     * Bridge methods run on a WebView background thread, so the callback is posted to the
     * activity's UI thread; if findActivity returns null, the request is dropped.
     */
    @JavascriptInterface
    fun onEnterFs() { ctx.findActivity()?.runOnUiThread { applyFullscreen(true) } }
    @JavascriptInterface
    fun onExitFs()  { ctx.findActivity()?.runOnUiThread { applyFullscreen(false) } }
}
