/*
 * STAND-IN for FlexIME's sync server, which can't be had here. A small working replacement that
 * listens on 127.0.0.1 and keeps in memory what it is sent, answering in the shapes that
 * FlexImeCloudClient reads: /v1/config, /v1/snippets, /v1/history (newest first), /v1/clipboard,
 * /v1/lexicon (POST merges and answers the whole lexicon) and /v1/ai/candidates, a plain stand-in
 * for a language model that offers stored history entries and lexicon words continuing the posted
 * text's last word. Tests start it in-process on a free port; main() runs it alone.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress

class SyncServerStub(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var config = JsonObject(emptyMap())
    private var snippets = JsonObject(emptyMap())
    private val history = ArrayDeque<JsonObject>()
    private var clipboard = ""
    private val lexicon = LinkedHashMap<String, MutableList<String>>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): SyncServerStub = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val posted = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
        val reply: JsonElement = when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /v1/config" -> obj("config" to config)
            "POST /v1/config" -> ok { config = posted["config"]?.jsonObject ?: JsonObject(emptyMap()) }
            "GET /v1/snippets" -> obj("snippets" to snippets)
            "POST /v1/snippets" -> ok { snippets = posted["snippets"]?.jsonObject ?: JsonObject(emptyMap()) }
            "GET /v1/history" -> obj("history" to JsonArray(history.map { obj("payload" to it) }))
            "POST /v1/history" -> ok { history.addFirst(posted) }
            "GET /v1/clipboard" -> obj("text" to JsonPrimitive(clipboard))
            "POST /v1/clipboard" -> ok { clipboard = posted.text("text") }
            "GET /v1/lexicon" -> lexiconReply()
            "POST /v1/lexicon" -> {
                posted["lexicon"]?.jsonObject?.forEach { (key, values) ->
                    val bucket = lexicon.getOrPut(key) { mutableListOf() }
                    values.jsonArray.map { it.jsonPrimitive.content }.forEach { if (it !in bucket) bucket.add(it) }
                }
                lexiconReply()
            }
            "POST /v1/ai/candidates" -> obj("candidates" to JsonArray(aiCandidates(posted.text("text")).map(::JsonPrimitive)))
            else -> return exchange.send(404, obj("error" to JsonPrimitive("not found")))
        }
        exchange.send(200, reply)
    }

    /** History entries and lexicon words that continue the text's last word, newest history first. */
    private fun aiCandidates(text: String): List<String> {
        val last = text.trim().split(Regex("\\s+")).last()
        if (last.isEmpty()) return emptyList()
        val pool = history.map { it.text("text") } + lexicon.values.flatten()
        return pool.filter { it.startsWith(last) && it != last }.distinct().take(6)
    }

    private fun lexiconReply() = obj("lexicon" to JsonObject(lexicon.mapValues { (_, v) -> JsonArray(v.map(::JsonPrimitive)) }))

    private fun ok(change: () -> Unit): JsonElement {
        change()
        return obj("ok" to JsonPrimitive(true))
    }

    private fun obj(vararg pairs: Pair<String, JsonElement>) = JsonObject(mapOf(*pairs))

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun HttpExchange.send(code: Int, reply: JsonElement) {
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val stub = SyncServerStub(args.firstOrNull()?.toInt() ?: 19978).start()
    println("sync stand-in listening at ${stub.baseUrl}")
}
