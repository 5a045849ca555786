/*
 * Shared by the stand-ins in this folder: a small JSON reader and writer (objects become
 * LinkedHashMap, arrays List, integers Long, decimals Double) and a loopback HTTP server on the
 * JDK's com.sun.net.httpserver.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Unlike standard JSON, this pattern also accepts integers with leading zeros, such as 007, and
 * reads them as ordinary numbers.
 */
private val LITERAL = Regex("true|false|null|-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")

/** Reads one JSON text; malformed input throws IllegalArgumentException. */
fun parseJson(text: String): Any? {
    var i = 0
    fun fail(): Nothing = throw IllegalArgumentException("Invalid JSON at offset $i")
    fun skipSpace() { while (i < text.length && text[i].isWhitespace()) i++ }
    fun next(): Char { skipSpace(); return if (i < text.length) text[i++] else fail() }
    fun string(): String {
        val sb = StringBuilder()
        while (true) {
            // Raw control characters such as a newline are accepted inside strings here, while
            // standard JSON requires them to be escaped.
            val c = if (i < text.length) text[i++] else fail()
            when {
                c == '"' -> return sb.toString()
                c != '\\' -> sb.append(c)
                else -> when (val e = if (i < text.length) text[i++] else fail()) {
                    'n' -> sb.append('\n')
                    't' -> sb.append('\t')
                    'r' -> sb.append('\r')
                    'b' -> sb.append('\b')
                    'f' -> sb.append('\u000C')
                    'u' -> { sb.append((text.substring(i, minOf(i + 4, text.length)).toIntOrNull(16) ?: fail()).toChar()); i += 4 }
                    '"', '\\', '/' -> sb.append(e)
                    else -> fail()
                }
            }
        }
    }
    fun value(): Any? {
        when (next()) {
            '"' -> return string()
            '{' -> {
                val map = LinkedHashMap<String, Any?>()
                skipSpace()
                if (text.getOrNull(i) == '}') { i++; return map }
                do {
                    if (next() != '"') fail()
                    val key = string()
                    if (next() != ':') fail()
                    map[key] = value()
                } while (next().also { if (it != ',' && it != '}') fail() } == ',')
                return map
            }
            '[' -> {
                val list = ArrayList<Any?>()
                skipSpace()
                if (text.getOrNull(i) == ']') { i++; return list }
                do list.add(value()) while (next().also { if (it != ',' && it != ']') fail() } == ',')
                return list
            }
            else -> {
                val m = LITERAL.matchAt(text, --i) ?: fail()
                i = m.range.last + 1
                return when (m.value) {
                    "true" -> true
                    "false" -> false
                    "null" -> null
                    else -> if (m.groups[1] == null && m.groups[2] == null) m.value.toLongOrNull() ?: m.value.toDouble() else m.value.toDouble()
                }
            }
        }
    }
    val result = value()
    skipSpace()
    if (i != text.length) fail()
    return result
}

fun writeJson(value: Any?): String = StringBuilder().also { it.appendJson(value) }.toString()

private fun StringBuilder.appendJson(value: Any?) {
    when (value) {
        null -> append("null")
        is String -> {
            append('"')
            for (c in value) when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }
        is Map<*, *> -> {
            append('{')
            value.entries.forEachIndexed { n, (k, v) -> if (n > 0) append(','); appendJson(k.toString()); append(':'); appendJson(v) }
            append('}')
        }
        is List<*> -> {
            append('[')
            value.forEachIndexed { n, v -> if (n > 0) append(','); appendJson(v) }
            append(']')
        }
        else -> append(value.toString())
    }
}

/**
 * Starts a server on loopback ([port] 0 picks a free one) that passes every request to [handle].
 * An IllegalArgumentException from it answers 400 with {"error":{"message":…}}.
 */
fun startServer(port: Int, handle: (HttpExchange) -> Unit): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { exchange ->
        try {
            handle(exchange)
        } catch (e: IllegalArgumentException) {
            exchange.replyJson(400, mapOf("error" to mapOf("code" to 400, "message" to e.message)))
        } finally {
            exchange.close()
        }
    }
    server.start()
    return server
}

val HttpServer.baseUrl: String get() = "http://${address.address.hostAddress}:${address.port}"

fun HttpExchange.bodyText(): String = requestBody.readBytes().toString(Charsets.UTF_8)

fun HttpExchange.reply(status: Int, body: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
}

fun HttpExchange.replyJson(status: Int, value: Any?) =
    reply(status, writeJson(value).toByteArray(), "application/json; charset=utf-8")
