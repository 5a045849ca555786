/*
 * Uploads an image picked by the user to ImgBB and returns the hosted image URL. uploadPoster
 * reads the whole content URI, checks its size and base64-encodes it. It posts the data with the
 * key as a multipart form, through a wrapper body that reports how much has been written. Progress
 * reaches the callback in stages: 0.08 after the key check, 0.20 after encoding, 0.20 to 0.95
 * while sending, and 1 once a valid URL is parsed. isConfigured applies the same key test that
 * uploadPoster enforces before any I/O.
 */
package com.example.services

import android.content.Context
import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Callers may inject their own client; the default write timeout is the longest because the
 * request carries the base64 image, about 4/3 the size of the file.
 */
class ImgBbService(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    ) {

    fun isConfigured(): Boolean {
        val apiKey = IMGBB_API_KEY.trim()
        return apiKey.isNotEmpty() && apiKey != PLACEHOLDER_KEY
    }

    /**
     * The synchronous execute blocks an IO-dispatcher thread, so onProgress is invoked on that
     * thread rather than on the caller's.
     */
    suspend fun uploadPoster(
        context: Context,
        imageUri: Uri,
        onProgress: (Float) -> Unit = {}
    ): String = withContext(Dispatchers.IO) {
        val apiKey = IMGBB_API_KEY.trim()
        if (apiKey.isEmpty() || apiKey == PLACEHOLDER_KEY) {
            throw IllegalStateException(
                "ImgBB API key is not configured yet. Add IMGBB_API_KEY in the AI Studio Secrets panel, or paste a direct poster URL below."
            )
        }

        onProgress(0.08f)
        val inputStream = context.contentResolver.openInputStream(imageUri)
            ?: throw IOException("Unable to read selected image")

        val bytes = inputStream.use { stream -> stream.readBytes() }
        if (bytes.isEmpty()) {
            throw IOException("Selected image file is empty")
        }
        // The limit applies to raw bytes: 16 * 1024 * 1024 = 16,777,216 bytes passes and one byte
        // more fails, even though the body actually sent is about a third larger.
        if (bytes.size > MAX_IMAGE_BYTES) {
            throw IOException("Image exceeds 16 MB upload limit")
        }

        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        onProgress(0.20f)

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("key", apiKey)
            .addFormDataPart("image", base64)
            .build()

        // Network upload progress is mapped onto the 0.2..0.95 range of the overall progress.
        val progressBody = ProgressRequestBody(requestBody) { progress ->
            onProgress(0.20f + (0.75f * progress))
        }

        val request = Request.Builder()
            .url(System.getProperty("app.imgbb.url", UPLOAD_ENDPOINT))
            .post(progressBody)
            .build()

        client.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The error body need not be JSON; runCatching turns a parse failure into null, so
                // the message falls back to the HTTP status code.
                val errorMessage = runCatching {
                    JSONObject(bodyText)
                        .optJSONObject("error")
                        ?.optString("message")
                }.getOrNull()
                throw IOException(errorMessage?.takeIf { it.isNotBlank() } ?: "ImgBB upload failed (${response.code})")
            }

            val root = JSONObject(bodyText)
            if (!root.optBoolean("success", false)) {
                val msg = root.optJSONObject("error")?.optString("message")
                throw IOException(msg ?: "ImgBB upload unsuccessful")
            }

            val data = root.optJSONObject("data")
                ?: throw IOException("ImgBB response missing data payload")
            // display_url wins, and url is used only when display_url is missing or blank.
            val displayUrl = data.optString("display_url", "").trim()
                .ifBlank { data.optString("url", "").trim() }
            if (!VideoSourceParser.isSafeHttpUrl(displayUrl)) {
                throw IOException("ImgBB returned an invalid image URL")
            }
            onProgress(1f)
            displayUrl
        }
    }

    private class ProgressRequestBody(
        private val delegate: RequestBody,
        private val onProgress: (Float) -> Unit
    ) : RequestBody() {
        override fun contentType(): MediaType? = delegate.contentType()
        override fun contentLength(): Long = delegate.contentLength()

        override fun writeTo(sink: BufferedSink) {
            // coerceAtLeast(1) avoids dividing by zero and also covers an unknown length of -1;
            // then total is 1, so the ratio is clamped to 1 after the first write.
            val total = contentLength().coerceAtLeast(1L)
            var written = 0L
            val forwarding = object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    onProgress((written.toFloat() / total.toFloat()).coerceIn(0f, 1f))
                }
            }
            // The delegate writes into a buffer over the counting sink, so progress fires per
            // flushed segment. The final flush pushes the remainder, which lets progress reach 1.
            val buffered = forwarding.buffer()
            delegate.writeTo(buffered)
            buffered.flush()
        }
    }

    companion object {
        private const val IMGBB_API_KEY = "<IMGBB_API_KEY>"
        private const val PLACEHOLDER_KEY = "YOUR_IMGBB_API_KEY"
        private const val UPLOAD_ENDPOINT = "https://api.imgbb.com/1/upload"
        private const val MAX_IMAGE_BYTES = 16 * 1024 * 1024
    }
}
