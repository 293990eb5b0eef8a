// Stands in for the app's backend (accounts, sign-in, profile, usage, billing, explore catalogue,
// reports, app version) and for the LLM behind /v1/inference and the OpenRouter-style endpoint, so
// the program and the tests run against this machine. Everything is kept in memory.
package chat.noko.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Starts the stand-in backend on `NOKO_STUB_PORT` (or the first argument), default 8080. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("NOKO_STUB_PORT")?.toIntOrNull() ?: 8080
    val stub = StubBackend(port).start()
    // Run by hand, replies stream at a readable pace (`NOKO_STUB_PACE_MS` per token, 0 for none).
    stub.streamPaceMs = System.getenv("NOKO_STUB_PACE_MS")?.toLongOrNull() ?: 40
    println("Stand-in backend on ${stub.baseUrl}  (backend base: ${stub.baseUrl}, LLM base: ${stub.llmBase})")
    Thread.currentThread().join()
}

/** An error answer: HTTP [status] with the wire error `{"error":{"code","message"}}`. */
class StubError(val status: Int, val code: String, override val message: String) : Exception(message)

class StubRequest(val ex: HttpExchange, val path: String, val query: Map<String, List<String>>, val body: ByteArray) {
    val method: String get() = ex.requestMethod
    val contentType: String get() = ex.requestHeaders.getFirst("Content-Type") ?: ""
    fun q(name: String): String? = query[name]?.firstOrNull()
    fun json(): JsonObject =
        if (body.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject }
            .getOrElse { throw StubError(400, "bad_request", "Body is not a JSON object") }
    fun str(name: String): String =
        json()[name]?.jsonPrimitive?.contentOrNull ?: throw StubError(400, "bad_request", "Missing field: $name")
    fun bearer(): String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.ifBlank { null }
}

class StubBackend(port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    /** The OpenRouter-style base (models and chat completions with the user's own key). */
    val llmBase: String get() = "$baseUrl/llm/v1"

    /** Seconds an access token lives; tests shorten it to exercise the refresh. */
    @Volatile var accessTtlSeconds: Long = 900
    /** When set, chat streams end without a finish reason or `[DONE]` (a cut connection). */
    @Volatile var dropTerminalMarker: Boolean = false
    /** Pause in ms after each streamed token (twice that after a reasoning token, ten times before the
     *  first); 0 in the tests. */
    @Volatile var streamPaceMs: Long = 0

    internal val random = SecureRandom()
    /** Uploaded and seeded images, served without auth under /files/. */
    internal val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    internal val accounts = Accounts(this)
    internal val catalogue = Catalogue(this)
    internal val llm = StubLlm(this)
    /** Message reports received (model, content, reason). */
    val messageReports: MutableList<Triple<String, String, String>> = java.util.Collections.synchronizedList(mutableListOf())

    fun start(): StubBackend {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Test-only: suspends the account signed in as [handle]. */
    fun suspendAccount(handle: String) { accounts.byHandle(handle)?.suspended = true }

    /** Test-only: grants an entitlement. Nothing in the served endpoints ever grants one. */
    fun grantEntitlement(handle: String, name: String, expiresAt: String? = null) {
        accounts.byHandle(handle)?.entitlements?.add(Triple(name, "grant", expiresAt))
    }

    internal fun token(bytes: Int = 24): String {
        val b = ByteArray(bytes).also { random.nextBytes(it) }
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    internal fun now(): String = Instant.now().toString()

    private fun handle(ex: HttpExchange) {
        try {
            val uri = ex.requestURI
            val query = parseQuery(uri.rawQuery)
            val body = ex.requestBody.readBytes()
            val req = StubRequest(ex, uri.path.trimEnd('/').ifEmpty { "/" }, query, body)
            route(req)
        } catch (e: StubError) {
            sendJson(ex, e.status, errorJson(e.code, e.message))
        } catch (e: Exception) {
            runCatching { sendJson(ex, 500, errorJson("internal", e.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun route(r: StubRequest) {
        val p = r.path
        val m = r.method
        when {
            p.startsWith("/files/") && m == "GET" -> {
                val (type, bytes) = files[p.removePrefix("/files/")] ?: throw StubError(404, "not_found", "No such file")
                send(r.ex, 200, type, bytes)
            }
            p.startsWith("/bridge/") && m == "GET" -> sendHtml(r.ex, accounts.completeBridge(r))
            p.startsWith("/billing/") && m == "GET" -> sendHtml(
                r.ex,
                "Payments are not available on this machine. Nothing was charged and no plan was granted.",
            )
            p == "/v1/app/version" && m == "GET" -> sendJson(r.ex, 200, buildJsonObject {
                put("latest", "2.2.0"); put("min_supported", "0.0.0"); put("url", "$baseUrl/download"); put("sunset", false)
            })
            p.startsWith("/v1/inference/") -> llm.handle(r, p.removePrefix("/v1/inference"), viaServer = true)
            p.startsWith("/llm/v1/") -> llm.handle(r, p.removePrefix("/llm/v1"), viaServer = false)
            p.startsWith("/v1/explore/") -> catalogue.handle(r)
            p.startsWith("/v1/") -> accounts.handle(r)
            else -> throw StubError(404, "not_found", "No route for $m $p")
        }
    }

    internal fun errorJson(code: String, message: String) = buildJsonObject {
        put("error", buildJsonObject { put("code", code); put("message", message) })
    }

    internal fun sendJson(ex: HttpExchange, status: Int, body: JsonElement) =
        send(ex, status, "application/json", body.toString().encodeToByteArray())

    internal fun sendText(ex: HttpExchange, status: Int, type: String, text: String) =
        send(ex, status, type, text.encodeToByteArray())

    private fun sendHtml(ex: HttpExchange, text: String) = sendText(
        ex, 200, "text/html; charset=utf-8",
        "<!doctype html><html><body><p>${text.replace("<", "&lt;")}</p><p>You can close this tab.</p></body></html>",
    )

    internal fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    internal fun ok(ex: HttpExchange) = sendJson(ex, 200, JsonObject(emptyMap()))

    private fun parseQuery(raw: String?): Map<String, List<String>> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split('&').filter { it.isNotEmpty() }.map {
            val k = it.substringBefore('=')
            val v = if ('=' in it) it.substringAfter('=') else ""
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }.groupBy({ it.first }, { it.second })
    }
}

internal fun JsonObject.s(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

internal fun jsonStrings(values: List<String>) = buildJsonArray { values.forEach { add(JsonPrimitive(it)) } }
