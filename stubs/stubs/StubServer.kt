/*
 * Serves HTTP on a system-chosen loopback port: each exchange becomes a Request with URL-decoded
 * query values and lowercased header names, goes to the subclass's handle one at a time under a
 * lock, and any exception there becomes a 400 JSON error.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Stand-in base: an HTTP server on a free loopback port, started in-process by the tests and the
 * start command. Subclasses answer [handle]; a [Reply] carries status, type and body.
 */
abstract class StubServer {
    class Request(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray) {
        val json: JsonObject by lazy { if (body.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(body.decodeToString()) as JsonObject }
        fun str(key: String): String? = (json[key] as? JsonPrimitive)?.contentOrNull
        val bearer: String? get() = headers["authorization"]?.removePrefix("Bearer ")
    }

    class Reply(val status: Int, val type: String, val body: ByteArray)

    /** Every request seen, as "METHOD /path". */
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> serve(exchange) }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start() = server.start()

    fun stop() = server.stop(0)

    protected abstract fun handle(request: Request): Reply

    private fun serve(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val request = Request(exchange.requestMethod, exchange.requestURI.path, query, headers, exchange.requestBody.readBytes())
        requests += "${request.method} ${request.path}"
        val reply = try {
            synchronized(this) { handle(request) }
        } catch (e: Exception) {
            json(400, obj("error" to "Bad request: ${e.message}"))
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        val body = if (request.method == "HEAD") ByteArray(0) else reply.body
        // Length -1 tells HttpExchange no body follows, so HEAD and empty replies send headers
        // only.
        exchange.sendResponseHeaders(reply.status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        fun json(status: Int, body: JsonElement) = Reply(status, "application/json", body.toString().encodeToByteArray())

        fun error(status: Int, message: String) = json(status, obj("error" to message))

        /** A JSON object from pairs; values are JSON elements, strings, numbers, booleans or null. */
        fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) -> k to element(v) })

        fun element(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is JsonElement -> value
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is List<*> -> kotlinx.serialization.json.JsonArray(value.map { element(it) })
            else -> error("no JSON for $value")
        }

        fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

        fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + obj(*pairs))

        val JsonElement.text: String get() = jsonPrimitive.content
    }
}
