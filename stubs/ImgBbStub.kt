/*
 * Stands in for the image host's upload that ImgBbService calls: POST /1/upload, a
 * multipart/form-data form with parts key and image (base64). The image is kept in memory and
 * served back by GET at the URL answered in data.url and data.display_url. Any non-empty key is
 * accepted.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.URLConnection
import java.util.Base64
import java.util.UUID

/** Starts the image-host stand-in on loopback; [port] 0 picks a free one. */
fun startImgBbStub(port: Int = 0): HttpServer {
    val images = HashMap<String, ByteArray>()

    return startServer(port) { exchange ->
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && path in images) {
            val bytes = images.getValue(path)
            exchange.reply(200, bytes, URLConnection.guessContentTypeFromStream(bytes.inputStream()) ?: "application/octet-stream")
            return@startServer
        }
        if (exchange.requestMethod != "POST" || path != "/1/upload") {
            exchange.replyJson(404, mapOf("success" to false, "status" to 404, "error" to mapOf("message" to "Not found")))
            return@startServer
        }
        fun refuse(message: String) =
            exchange.replyJson(400, mapOf("success" to false, "status" to 400, "error" to mapOf("message" to message)))

        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return@startServer refuse("Expected a multipart/form-data body.")
        val parts = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1)
            name?.let { it to part.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
        }.toMap()

        if (parts["key"].isNullOrBlank()) return@startServer refuse("Invalid API v1 key.")
        val bytes = runCatching { Base64.getMimeDecoder().decode(parts["image"].orEmpty()) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) return@startServer refuse("Empty upload source.")
        val imagePath = "/i/" + UUID.randomUUID().toString().replace("-", "").take(12)
        images[imagePath] = bytes
        val url = exchange.httpContext.server.baseUrl + imagePath
        exchange.replyJson(200, mapOf("success" to true, "status" to 200, "data" to mapOf("url" to url, "display_url" to url)))
    }
}
