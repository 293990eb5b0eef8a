package chat.noko.core.auth

import chat.noko.core.api.parseWireError
import chat.noko.model.api.AppVersionManifest
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.error_api
import chat.noko.shared.resources.error_bad_request
import chat.noko.shared.resources.error_conflict
import chat.noko.shared.resources.error_forbidden
import chat.noko.shared.resources.error_not_found
import chat.noko.shared.resources.error_rate_limited
import chat.noko.shared.resources.error_server
import chat.noko.shared.resources.error_signin_failed
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import org.jetbrains.compose.resources.getString

class AuthApi(
    baseUrl: String,
    private val client: HttpClient,
) {
    /**
     * Trailing slashes are stripped so "$base/v1/..." never produces a double slash.
     */
    private val base = baseUrl.trimEnd('/')
    suspend fun webCheckout(accessToken: String, product: String): WebCheckoutResult =
        request(HttpMethod.Post, "/v1/billing/web/checkout", accessToken) {
            configureWebCheckout(product, it)
        }.body()

    /** POST /v1/billing/web/portal. */
    suspend fun webPortal(accessToken: String): WebCheckoutResult =
        request(HttpMethod.Post, "/v1/billing/web/portal", accessToken).body()

    /** GET /v1/app/version (public) → the update manifest. */
    suspend fun appVersion(): AppVersionManifest =
        request(HttpMethod.Get, "/v1/app/version").body()

    /** POST /v1/auth/logout. Best-effort — swallow network/HTTP failures. */
    suspend fun logout(refreshToken: String) {
        // Failures are discarded because the local sign-out should not depend on the server
        // revoking the refresh token.
        runCatching {
            client.post("$base/v1/auth/logout") {
                contentType(ContentType.Application.Json)
                setBody(RefreshRequest(refreshToken))
            }
        }
    }

    fun close() = client.close()

    /**
     * Always throws, so callers can treat a non-success response as ending the call; the return
     * type Nothing lets it stand in any expression position.
     */
    private suspend fun throwForStatus(status: HttpStatusCode, body: String): Nothing {
        val detail = parseWireError(body)
        // A non-blank message from the server's error body wins; only when it is missing or blank
        // does the status code pick a localized fallback message.
        val message = detail?.message?.takeIf { it.isNotBlank() } ?: when (status.value) {
            400 -> getString(Res.string.error_bad_request)
            401 -> getString(Res.string.error_signin_failed)
            403 -> getString(Res.string.error_forbidden)
            404 -> getString(Res.string.error_not_found)
            409 -> getString(Res.string.error_conflict)
            429 -> getString(Res.string.error_rate_limited)
            in 500..599 -> getString(Res.string.error_server)
            else -> getString(Res.string.error_api)
        }
        // The numeric status and the server's error code, which may be null, travel with the
        // message so callers can branch without parsing text.
        throw AuthException(message, status.value, detail?.code)
    }
}
