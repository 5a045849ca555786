/*
 * Captures the app's own window into a small bitmap and returns it as a Base64 JPEG string, or
 * null on any failure. On API 26+ the window is copied with PixelCopy, and on older versions the
 * decor view is drawn into a scaled software canvas. Compression then runs off the main thread,
 * and the bitmap is recycled in finally on every path once it exists.
 */
package com.example.screens

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.util.Base64
import android.view.PixelCopy
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.ranges.coerceIn

/**
 * Снимок окна приложения, уменьшенный до ширины 360 px и закодированный в JPEG (Base64).
 * Захват: `PixelCopy` по окну (API 26+), для старых версий Android — software-рендер
 * decorView. При любой ошибке возвращается null.
 */
private suspend fun captureInAppWindowFrameBase64(
    activity: Activity,
    mainHandler: Handler,
): String? {
    if (activity.isFinishing || activity.isDestroyed) return null
    val window = activity.window ?: return null
    val decorView = window.decorView
    val srcW = decorView.width
    val srcH = decorView.height
    if (srcW <= 0 || srcH <= 0) return null

    val targetW = 360
    // Height keeps the window's aspect ratio at width 360 and is then clamped. For example,
    // 1080x2400 gives 800, which is cut to 640, while 1080x540 gives 180, which is raised to 200.
    val targetH = (srcH.toFloat() / srcW.toFloat() * targetW.toFloat())
        .toInt()
        .coerceIn(200, 640)
    val bitmap = try {
        Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
    } catch (throwable: Throwable) {
        null
    } ?: return null

    return try {
        val captured = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            suspendCancellableCoroutine { cont ->
                try {
                    // PixelCopy scales the window content to the bitmap's size and posts its
                    // result on mainHandler.
                    PixelCopy.request(
                        window,
                        bitmap,
                        { result ->
                            if (cont.isActive) cont.resume(result == PixelCopy.SUCCESS)
                        },
                        mainHandler,
                    )
                } catch (throwable: Throwable) {
                    if (cont.isActive) cont.resume(false)
                }
            }
        } else {
            // Android < 8: PixelCopy недоступен, decorView рисуется на главном потоке.
            withContext(Dispatchers.Main) {
                try {
                    val canvas = Canvas(bitmap)
                    // These factors map the whole decor view onto the bitmap, for example 360/1080
                    // ≈ 0.333 horizontally.
                    canvas.scale(
                        targetW.toFloat() / srcW.toFloat(),
                        targetH.toFloat() / srcH.toFloat(),
                    )
                    decorView.draw(canvas)
                    true
                } catch (throwable: Throwable) {
                    false
                }
            }
        }
        // This early return still passes through finally, so the bitmap is recycled.
        if (!captured) return null

        withContext(Dispatchers.Default) {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 55, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    } catch (throwable: Throwable) {
        null
    } finally {
        // Recycling runs only after withContext has returned, so the compression has already
        // finished with the bitmap.
        if (!bitmap.isRecycled) bitmap.recycle()
    }
}
