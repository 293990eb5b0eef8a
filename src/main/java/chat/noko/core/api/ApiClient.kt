package chat.noko.core.api

import chat.noko.core.ThinkTagStripper
import chat.noko.model.api.ChatRequest
import chat.noko.model.api.StreamOptions
import io.ktor.client.plugins.sse.SSEClientException
import io.ktor.client.plugins.sse.sse
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * OpenAI-compatible streaming client. Uses the client and base URL of the
 * given [ApiSession].
 */
object ApiClient {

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
    }
}
