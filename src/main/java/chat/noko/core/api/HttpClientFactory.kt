package chat.noko.core.api

import chat.noko.model.NokoJson

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

/**
 * Shared client wiring: JSON content negotiation through [NokoJson], connect and socket
 * timeouts, and the X-Title attribution header on every request. Non-2xx responses are not
 * turned into exceptions by the client (`expectSuccess = false`).
 */
fun HttpClientConfig<*>.installNokoServerDefaults() {
    // Callers get error responses back as ordinary results and must check the status themselves;
    // nothing is thrown for 4xx or 5xx.
    expectSuccess = false
    install(ContentNegotiation) {
        json(NokoJson)
    }
    install(HttpTimeout) {
        // Fifteen seconds to open a connection, then thirty seconds of silence on the socket
        // before the request fails.
        connectTimeoutMillis = 15000L
        socketTimeoutMillis = 30000L
    }
    defaultRequest {
        header("X-Title", "Noko")
    }
}

/**
 * Sets [body] as a JSON request body. The reified [T] is captured into the body's type info at
 * the call site, so the serializer is looked up from the static type.
 */
@OptIn(io.ktor.utils.io.InternalAPI::class)
internal inline fun <reified T : Any> HttpRequestBuilder.jsonBody(body: T) {
    contentType(ContentType.Application.Json)
    // An `OutgoingContent` body is sent as-is, so it carries no body type.
    if (body is io.ktor.http.content.OutgoingContent) {
        setBody(body as io.ktor.http.content.OutgoingContent)
        bodyType = null
    } else {
        setBody(body)
        // Built from typeOf<T>() so generic arguments survive, letting a List<Foo> body resolve
        // its element serializer.
        bodyType = io.ktor.util.reflect.TypeInfo(T::class, kotlin.reflect.typeOf<T>())
    }
}
