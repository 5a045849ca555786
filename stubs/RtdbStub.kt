/*
 * Stands in for the realtime database's REST interface that FirebaseRtdbService calls:
 * /{path}.json with GET, PUT, POST, PATCH and DELETE on a tree kept in memory. The auth query
 * parameter is accepted and not checked. As in the real one, arrays are stored as objects keyed
 * by index, and nulls, empty objects and parents left empty are dropped. It answers browsers'
 * cross-origin requests, as the call page makes them.
 */
package stubs

import com.sun.net.httpserver.HttpServer

private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"

/** Starts the database stand-in on loopback; [port] 0 picks a free one. */
fun startRtdbStub(port: Int = 0): HttpServer {
    var root: Any? = null
    var pushCount = 0L
    // A new key: the time, then a count, each in fixed width, so keys sort in the order made.
    fun pushKey() = encode(System.currentTimeMillis(), 8) + encode(pushCount++, 12)
    fun set(path: List<String>, value: Any?) { root = put(root, path, 0, clean(value)) }

    return startServer(port) { exchange ->
        // The call page reaches the database from its own origin, as a browser does.
        exchange.responseHeaders.set("Access-Control-Allow-Origin", "*")
        if (exchange.requestMethod == "OPTIONS") {
            exchange.responseHeaders.set("Access-Control-Allow-Methods", "GET, PUT, POST, PATCH, DELETE")
            exchange.responseHeaders.set("Access-Control-Allow-Headers", "Content-Type")
            exchange.sendResponseHeaders(204, -1)
            return@startServer
        }
        val rawPath = exchange.requestURI.path
        if (!rawPath.endsWith(".json")) {
            exchange.replyJson(404, mapOf("error" to "404 Not Found"))
            return@startServer
        }
        val path = rawPath.removeSuffix(".json").split('/').filter { it.isNotEmpty() }
        val method = exchange.requestMethod
        val body = if (method in setOf("PUT", "POST", "PATCH")) parseJson(exchange.bodyText()) else null
        when (method) {
            "GET" -> exchange.replyJson(200, path.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) })
            "PUT" -> { set(path, body); exchange.replyJson(200, body) }
            "POST" -> { val key = pushKey(); set(path + key, body); exchange.replyJson(200, mapOf("name" to key)) }
            "PATCH" -> {
                val fields = body as? Map<*, *> ?: throw IllegalArgumentException("Invalid data; couldn't parse JSON object.")
                for ((key, value) in fields) set(path + key.toString().split('/').filter { it.isNotEmpty() }, value)
                exchange.replyJson(200, body)
            }
            "DELETE" -> { set(path, null); exchange.replyJson(200, null) }
            else -> exchange.replyJson(405, mapOf("error" to "Method not allowed"))
        }
    }
}

private fun encode(number: Long, width: Int): String {
    val chars = CharArray(width)
    var rest = number
    for (n in width - 1 downTo 0) { chars[n] = PUSH_CHARS[(rest % 64).toInt()]; rest /= 64 }
    return String(chars)
}

/** The value as stored: arrays become index-keyed objects, nulls and empty objects go. */
private fun clean(value: Any?): Any? = when (value) {
    is Map<*, *> -> LinkedHashMap<String, Any?>().also { map ->
        for ((key, child) in value) clean(child)?.let { map[key.toString()] = it }
    }.ifEmpty { null }
    is List<*> -> clean(value.withIndex().associate { (n, child) -> n.toString() to child })
    else -> value
}

/** Gives [node] with [value] at path[i..]; a null value removes it and the parents it leaves empty. */
@Suppress("UNCHECKED_CAST")
private fun put(node: Any?, path: List<String>, i: Int, value: Any?): Any? {
    if (i == path.size) return value
    val map = node as? MutableMap<String, Any?> ?: if (value == null) return node else LinkedHashMap()
    val child = put(map[path[i]], path, i + 1, value)
    if (child == null) map.remove(path[i]) else map[path[i]] = child
    return map.ifEmpty { null }
}
