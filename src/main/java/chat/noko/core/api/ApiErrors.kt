/*
 * Turns failed calls into text a user can read. The two exception types carry an HTTP status and
 * the server's error code. parseWireError reads the message and code from an error body in either
 * of two JSON shapes, and parseErrorCode and humanizeHttpError build on it. humanizeException
 * picks the text for any Throwable in this order: a server message, then the text for a network
 * failure kind, then the exception's own message, then the generic text.
 */
package chat.noko.core.api

import chat.noko.model.nokoJson
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_error_timeout
import chat.noko.shared.resources.account_suspended_title
import chat.noko.shared.resources.common_session_expired
import chat.noko.shared.resources.error_api
import chat.noko.shared.resources.error_generic
import chat.noko.shared.resources.error_rate_limited
import chat.noko.shared.resources.error_server
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString

/** A non-2xx answer of the inference endpoints: [httpStatus] and the server's error code, if any. */
class ApiException(message: String, status: Int, code: String? = null) : Exception(message) {
    /**
     * The status of the answer; decodeStreamData sets it to 0 for an error that arrives inside a
     * stream.
     */
    val httpStatus: Int = status
    val errorCode: String? = code
}

/** A non-2xx answer of the Explore API. */
class ExploreApiException(override val message: String, val status: Int, val code: String?) : Exception(message)

/** Kinds of network failure, each with its own user-facing text. */
enum class NetworkErrorKind { Unreachable, ServerUnreachable, Timeout, TlsFailed, Generic }

/** The text resource for a network failure kind. */
fun resource(kind: NetworkErrorKind): StringResource = when (kind) {
    // The when has no else branch, so adding a NetworkErrorKind fails to compile until it is
    // mapped here; Unreachable and Generic share the generic text.
    NetworkErrorKind.Timeout -> Res.string.account_error_timeout
    NetworkErrorKind.ServerUnreachable -> Res.string.error_server
    NetworkErrorKind.TlsFailed -> Res.string.error_api
    NetworkErrorKind.Unreachable, NetworkErrorKind.Generic -> Res.string.error_generic
}

/** The text resource for a structured backend error code, or null for codes with no text of their own. */
fun resourceForCode(code: String?): StringResource? = when (code) {
    "account_suspended" -> Res.string.account_suspended_title
    "token_expired", "invalid_refresh" -> Res.string.common_session_expired
    "rate_limited" -> Res.string.error_rate_limited
    else -> null
}

/** The text shown when nothing better is known about [e]. */
suspend fun unknownErrorText(e: Throwable): String = getString(Res.string.error_generic)

/** User-facing text for any failure: server message, network kind, else the generic text. */
suspend fun humanizeException(e: Throwable): String {
    // An ApiException with a null message falls back to the generic text. ExploreApiException's
    // message is non-null by declaration, so it is returned as it is.
    when (e) {
        is ApiException -> return e.message ?: unknownErrorText(e)
        is ExploreApiException -> return e.message
    }
    // When classifyNetworkException returns a kind, that kind's resource text is used instead of
    // the raw message.
    classifyNetworkException(e)?.let { return getString(resource(it)) }
    // Otherwise the raw message is cut to 200 characters; a null or blank message gives the
    // generic text.
    return e.message?.take(200)?.takeIf { it.isNotBlank() } ?: unknownErrorText(e)
}

/** The server's error message and code, read from `{"error":{"code","message"}}` or `{"code","message"}`. */
data class WireError(val message: String?, val code: String?)

/** Reads the wire error from a response body; null when the body holds none. */
fun parseWireError(body: String): WireError? {
    /**
     * A body that is not JSON, or parses to something other than an object such as an array or a
     * bare string, yields null instead of throwing.
     */
    val root = runCatching { nokoJson.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
    val err = root["error"]
    // Providers also send `"error": "text"` with the code at the top level.
    val obj = err as? JsonObject ?: root
    /**
     * The message is taken from the chosen object's message field, else from a string-valued
     * error. For example, {"error":"quota"} gives message quota.
     */
    val message = (obj["message"] as? JsonPrimitive)?.contentOrNull
        ?: (err as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * The code is looked up in the error object first, then at the top level. So
     * {"error":{"message":"x"},"code":"rate_limited"} still yields rate_limited.
     */
    val code = (obj["code"] as? JsonPrimitive)?.contentOrNull ?: (root["code"] as? JsonPrimitive)?.contentOrNull
    /**
     * An object with neither field, such as {"ok":false}, counts as no wire error.
     */
    if (message == null && code == null) return null
    return WireError(message, code)
}

/**
 * Null when the body is not JSON or carries no code.
 */
fun parseErrorCode(body: String): String? = parseWireError(body)?.code

/** The server's message when it sent one, otherwise a text for the status. */
fun humanizeHttpError(status: Int, body: String): String =
    parseWireError(body)?.message?.takeIf { it.isNotBlank() } ?: when (status) {
        // These texts apply only when the body has no non-blank message. For example, 503 with an
        // empty body gives the 5xx text, and 418 gives "Request failed (418)".
        400 -> "Invalid request"
        401 -> "Sign-in expired"
        402 -> "Payment required"
        403 -> "Not allowed"
        404 -> "Not found"
        429 -> "Slow down \u2014 try again in a moment"
        in 500..599 -> "Server is having issues, try again later"
        else -> "Request failed ($status)"
    }
