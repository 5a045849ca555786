/*
 * Keeps at most one preconfigured WebView, built when the main thread goes idle, and gives it to
 * the first caller of acquire, which points its MutableContextWrapper at the activity; later
 * callers get a freshly built view. Cached and fresh views both come from createConfiguredWebView,
 * so they share the same settings. Separately, DNS lookups for video hosts run on an IO coroutine,
 * and warmedHosts makes each lowercased host eligible at most once per process.
 */
package com.example.services

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.example.models.MovieItem
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object WebViewPrewarmer {
    @Volatile
    private var cachedWebView: WebView? = null
    @Volatile
    private var isPrewarmScheduled = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val warmedHosts = ConcurrentHashMap.newKeySet<String>()

    fun schedulePrewarm(context: Context) {
        val appCtx = context.applicationContext
        // The scheduled flag stops repeated calls from queuing several idle handlers before the
        // first one runs.
        if (cachedWebView != null || isPrewarmScheduled) return
        isPrewarmScheduled = true
        mainHandler.post {
            // Build the WebView once the main thread's message queue is idle.
            Looper.myQueue().addIdleHandler {
                isPrewarmScheduled = false
                if (cachedWebView == null) {
                    runCatching {
                        // The wrapper holds the application context until acquire swaps in the
                        // activity. A construction failure is swallowed and leaves the cache
                        // empty, so acquire builds on demand.
                        cachedWebView = createConfiguredWebView(MutableContextWrapper(appCtx))
                    }
                }
                // Returning false removes the idle handler after its single run.
                false
            }
        }
    }

    fun acquire(activityContext: Context): WebView {
        val existing = cachedWebView
        if (existing != null) {
            // Clearing the field hands the view to the caller, so a second acquire builds a new
            // view instead of sharing this one.
            cachedWebView = null
            (existing.context as? MutableContextWrapper)?.setBaseContext(activityContext)
            return existing
        }
        return createConfiguredWebView(MutableContextWrapper(activityContext))
    }

    fun prewarmVideoHosts(movies: List<MovieItem>) {
        // Each movie contributes its own URL plus only its first episode's URL.
        val hosts = movies.asSequence()
            .flatMap { movie ->
                sequenceOf(movie.videoUrl) + movie.episodes.asSequence().take(1).map { it.videoUrl }
            }
            .mapNotNull { rawUrl ->
                when (val parsed = VideoSourceParser.parse(rawUrl)) {
                    is ParsedVideoSource.DirectNative -> runCatching { Uri.parse(parsed.url).host }.getOrNull()
                    is ParsedVideoSource.EmbedWebView -> runCatching { Uri.parse(parsed.embedUrl).host }.getOrNull()
                    is ParsedVideoSource.Invalid -> null
                }
            }
            .filter { it.isNotBlank() && warmedHosts.add(it.lowercase()) }
            .take(10)
            .toList()
        if (hosts.isEmpty()) return
        // Lookups run one after another, with their results discarded and failures ignored.
        ioScope.launch {
            hosts.forEach { host ->
                runCatching { InetAddress.getAllByName(host) }
            }
        }
    }

    fun prewarmHost(host: String) {
        val clean = host.trim().lowercase()
        // add returns false for a host already warmed, so duplicates return without launching a
        // lookup.
        if (clean.isEmpty() || !warmedHosts.add(clean)) return
        ioScope.launch {
            runCatching { InetAddress.getAllByName(clean) }
        }
    }

    private fun createConfiguredWebView(context: Context): WebView {
        return WebView(context).apply {
            setBackgroundColor(Color.BLACK)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Keeps a CookieManager failure from aborting view creation.
            runCatching {
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                cookieManager.setAcceptThirdPartyCookies(this, true)
            }
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                loadWithOverviewMode = true
                useWideViewPort = true
                cacheMode = WebSettings.LOAD_DEFAULT
                allowFileAccess = false
                allowContentAccess = false
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                // The safeBrowsingEnabled setting exists only from API 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    safeBrowsingEnabled = true
                }
                userAgentString = userAgentString.replace("; wv", "")
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
        }
    }
}
