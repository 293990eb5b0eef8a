package chat.noko.core.api

import chat.noko.core.ThinkTagStripper
import chat.noko.model.api.ChatRequest
import chat.noko.model.api.ModelsResponse
import chat.noko.model.api.SceneSuggestRequest
import chat.noko.model.api.SceneSuggestResponse
import chat.noko.model.api.StreamOptions
import chat.noko.model.nokoJson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.plugins.sse.SSEClientException
import io.ktor.client.plugins.sse.sse
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

/**
 * Builds a Ktor [HttpClient] tuned for Noko:
 *  - JSON content negotiation
 *  - Long timeouts for streaming responses
 *  - Logging disabled by default; the debug flag enables header logging
 *  - Bearer auth handled per-request through [authorize]
 */
object ApiClient {

    private val json = nokoJson

    /** Cached configured client + the baseUrl it was built for.
     *  Rebuilt when baseUrl or the debug flag changes. The bearer key
     *  flows per-call (header on the request) so one client is reused
     *  across key changes. */
    @Volatile private var current: ApiSession? = null

    /** A live pairing of key + base URL the user is currently targeting.
     *  The HttpClient itself is shared across keys whose baseUrl+debug
     *  match — `bearer` is appended per request via [authorize]. */
    data class ApiSession(
        val client: HttpClient,
        val baseUrl: String,
        val bearer: String,
        val debug: Boolean,
    )

    /** Build a fresh configured Ktor client for a given base URL. */
    private fun buildClient(baseUrl: String, debug: Boolean): HttpClient =
        createPinnedHttpClient(baseUrl = baseUrl) {
            /**
             * Non-2xx responses come back as normal responses, so each endpoint checks the status
             * itself and throws ApiException.
             */
            expectSuccess = false
            install(ContentNegotiation) { json(json) }
            install(Logging) {
                // HEADERS, not BODY — streaming responses can be long.
                // The bearer token is masked so it never reaches the log.
                level = if (debug) LogLevel.HEADERS else LogLevel.NONE
                // Sanitizing applies only when debug turns HEADERS logging on; with NONE nothing
                // is logged anyway.
                sanitizeHeader { header -> header == HttpHeaders.Authorization }
            }
            install(HttpTimeout) {
                connectTimeoutMillis = 30_000
                // Socket timeout bounds the gap between reads, not total time, so a stream that
                // keeps sending data can outlast two minutes.
                socketTimeoutMillis = 120_000
            }
            /**
             * Needed for the server-sent events that streamChat reads.
             */
            install(SSE)
            defaultRequest {
                headers { append("X-Title", "Noko") }
            }
        }

    /**
     * Configure (or reconfigure) the shared client.
     *
     * The HttpClient is kept when only the bearer key changes (the
     * bearer flows per-call via [authorize]) or when the session's
     * exact `(baseUrl, debug)` tuple is already current. Otherwise a
     * new client is built and the previous one is closed.
     */
    fun configure(
        key: String,
        baseUrl: String,
        debug: Boolean = false,
    ): ApiSession {
        val existing = current
        if (existing != null && existing.baseUrl == baseUrl && existing.debug == debug) {
            // Same client — only the bearer flips, which is a per-call
            // header swap (see [authorize]). Reuse the connection pool.
            if (existing.bearer == key) return existing
            // The copy keeps the same client, so closing is skipped; the old session object stays
            // usable because it shares that client.
            return existing.copy(bearer = key).also { current = it }
        }
        val oldClient = existing?.client
        val session = ApiSession(
            client = buildClient(baseUrl, debug),
            baseUrl = baseUrl,
            bearer = key,
            debug = debug,
        )
        current = session
        // The new session is published before the old client is closed, so a caller reading
        // current never gets a closed client; requests already running on the old client may still
        // fail when it closes.
        oldClient?.close()
        return session
    }

    /** Replace the current client with a freshly built one and close the
     *  old client's connection pool, so the next request creates fresh
     *  sockets.
     *
     *  No-op when no session is configured yet. */
    fun evictConnectionPool() {
        val existing = current ?: return
        // Rebuilt from the stored baseUrl and debug flag, so the bearer and reuse rules of
        // configure still hold for the new client.
        current = existing.copy(client = buildClient(existing.baseUrl, existing.debug))
        existing.client.close()
    }

    /** Add the Authorization header for the session's bearer, if any.
     *  Per-call header keeps the underlying HttpClient shared across keys.
     *  Use this from every public endpoint method. */
    private fun io.ktor.client.request.HttpRequestBuilder.authorize(session: ApiSession) {
        // A blank key sends no Authorization header at all rather than an empty "Bearer " value.
        if (session.bearer.isNotBlank()) {
            header(HttpHeaders.Authorization, "Bearer ${session.bearer}")
        }
    }

    /** Fetch the list of models the bearer key can use. */
    suspend fun getModels(session: ApiSession): ModelsResponse {
        val url = session.baseUrl.trimEnd('/') + "/models"
        val response = session.client.get(url) { authorize(session) }
        if (!response.status.isSuccess()) {
            // If the error body can't be read, an empty string is used so the status code still
            // produces a message.
            val body = runCatching { response.bodyAsText() }.getOrNull() ?: ""
            throw ApiException(
                humanizeHttpError(response.status.value, body),
                response.status.value,
                parseErrorCode(body),
            )
        }
        return response.body()
    }

    /** Run a scene-suggestion request — a single non-streaming POST
     *  with the JSON-encoded request, decoded into a
     *  [SceneSuggestResponse]. */
    suspend fun suggestScenes(session: ApiSession, request: SceneSuggestRequest): SceneSuggestResponse {
        val url = session.baseUrl.trimEnd('/') + "/scene/suggest"
        val respRaw = session.client.post(url) {
            authorize(session)
            contentType(ContentType.Application.Json)
            // Encoded explicitly with the shared json instance, so the wire format matches the
            // serializer regardless of content negotiation.
            setBody(json.encodeToString(SceneSuggestRequest.serializer(), request))
        }
        if (!respRaw.status.isSuccess()) {
            val body = runCatching { respRaw.bodyAsText() }.getOrNull() ?: ""
            throw ApiException(
                humanizeHttpError(respRaw.status.value, body),
                respRaw.status.value,
                parseErrorCode(body),
            )
        }
        return respRaw.body()
    }

    /**
     * Stream a chat completion. Returns a [Flow] of typed [StreamEvent]
     * values, produced on [Dispatchers.Default].
     *
     * OpenAI-compatible streaming client. Uses the client and base URL of the
     * given [ApiSession].
     */
    fun streamChat(
        session: ApiSession,
        request: ChatRequest,
    ): Flow<StreamEvent> = callbackFlow {
        val client = session.client
        val base = session.baseUrl

        // Force the streaming flags regardless of what the caller set, then
        // encode the body once.
        val body = request.copy(stream = true, streamOptions = StreamOptions(includeUsage = true))
        val bodyJson = json.encodeToString(ChatRequest.serializer(), body)
        // The stripper keeps its state across chunks, which is why its tail is flushed after the
        // stream ends.
        val stripper = ThinkTagStripper(request.blockTags)
        var terminal = false

        try {
            val url = base.trimEnd('/') + "/chat/completions"
            client.sse(urlString = url, request = {
                method = HttpMethod.Post
                authorize(session)
                contentType(ContentType.Application.Json)
                // Ask for an unencoded body.
                header(HttpHeaders.AcceptEncoding, "identity")
                setBody(bodyJson)
            }) {
                incoming.collect { ev ->
                    val data = ev.data ?: ""
                    val t = data.trim()
                    // [DONE] marks the stream as complete, but the data is still decoded, so the
                    // decoder sees this line too.
                    if (t == "[DONE]") terminal = true
                    for (out in decodeStreamData(t, stripper)) {
                        if (out is StreamEvent.Finish || out is StreamEvent.Truncated) terminal = true
                        send(out)
                    }
                }
                // Stream ended: flush any buffered tail.
                for (out in flushStreamTail(stripper)) {
                    send(out)
                }
            }
            // A stream that ends without a [DONE] marker, a Finish event or a Truncated event is
            // reported as StreamTruncatedException, so the collector can tell a cut-off stream
            // from a finished one.
            if (terminal) close()
            else close(StreamTruncatedException("no_terminal_marker"))
        } catch (e: ApiException) {
            close(e)
        } catch (e: SSEClientException) {
            // SSE handshake failed: surface status and provider message.
            val resp = e.response
            if (resp == null) close(e)
            else {
                val status = resp.status.value
                // If the error body can't be read, it falls back to empty text, so the message is
                // still built from the status.
                val txt = runCatching { resp.bodyAsText() }.getOrNull() ?: ""
                close(ApiException(message = humanizeHttpError(status, txt), status = status, code = parseErrorCode(txt)))
            }
        } catch (e: Throwable) {
            // Truncation, decode or IO failures are passed on to the collector.
            close(e)
        }

        // callbackFlow requires awaitClose; every path above has already called close.
        awaitClose { }
    }.flowOn(Dispatchers.Default)
}
