/*
 * Starts the app: onCreate sets up notification channels, schedules background sync and WebView
 * warm-up, opens early connections to two hosts, installs a shared Coil image loader, then draws
 * edge to edge and hands the window to the YellowFlixApp composable. All of this runs before
 * setContent, so the services and the image loader are in place before any screen is composed.
 */
package com.example

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.example.services.UpdateSyncScheduler
import com.example.services.WebViewPrewarmer
import com.example.services.YellowFlixNotificationManager
import java.io.File

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        YellowFlixNotificationManager.ensureChannels(applicationContext)
        UpdateSyncScheduler.schedule(applicationContext)
        WebViewPrewarmer.schedulePrewarm(applicationContext)

        // Pre-connect to the hosts used later right after app launch.
        WebViewPrewarmer.prewarmHost("hdplay4u.tv")
        WebViewPrewarmer.prewarmHost("demo-project-default-rtdb.example")

        // Configure Coil with a memory and disk cache.
        Coil.setImageLoader {
            // Server cache headers are ignored, so fetched images stay cached until evicted by
            // size, and images fade in over 180 ms.
            ImageLoader.Builder(applicationContext)
                .memoryCache {
                    // A quarter of the memory Coil deems available to the app goes to decoded
                    // images.
                    MemoryCache.Builder(applicationContext).maxSizePercent(0.25).build()
                }
                .diskCache {
                    // 60 × 1024 × 1024 = 62,914,560 bytes on disk, in a folder under cacheDir that
                    // the system may clear.
                    DiskCache.Builder()
                        .directory(File(applicationContext.cacheDir, "yellow_flix_image_cache"))
                        .maxSizeBytes(60L * 1024L * 1024L)
                        .build()
                }
                .respectCacheHeaders(false)
                .crossfade(180)
                .build()
        }
        // Transparent dark styles let content draw behind both system bars with light bar icons.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent {
            YellowFlixApp()
        }
    }
}
