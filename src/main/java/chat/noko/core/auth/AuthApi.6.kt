package chat.noko.core.auth

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod

/**
 * Thin HTTP client for the public auth surface. Each call is a `suspend` one-shot.
 */
class AuthApi(
    private val httpClient: HttpClient,
) {

    /** @return the caller's sessions (`GET /v1/me/sessions`, bearer-authed). */
    suspend fun listSessions(accessToken: String): List<SessionInfo> =
        request(HttpMethod.Get, "/v1/me/sessions", accessToken).body<SessionsResponse>().sessions

    /**
     * Revokes one of the caller's own sessions by id (`DELETE /v1/me/sessions/{id}`, bearer-authed).
     */
    suspend fun revokeSession(accessToken: String, id: String) {
        // The id is interpolated into the path unencoded, so callers must pass the raw id as the
        // server issued it.
        request(HttpMethod.Delete, "/v1/me/sessions/$id", accessToken)
    }

    /** @return the passkeys registered to the current account (`GET /v1/me/passkeys`, bearer-authed). */
    suspend fun listPasskeys(accessToken: String): List<PasskeyInfo> =
        request(HttpMethod.Get, "/v1/me/passkeys", accessToken).body<PasskeysResponse>().passkeys

    /**
     * Deletes one passkey (`DELETE /v1/me/passkeys/{id}`, bearer-authed).
     */
    suspend fun deletePasskey(accessToken: String, id: String) {
        request(HttpMethod.Delete, "/v1/me/passkeys/$id", accessToken)
    }

    /**
     * Deletes the account server-side (`DELETE /v1/me`, bearer-authed).
     */
    suspend fun deleteAccount(accessToken: String) {
        // Nothing is read from the response; success is only the absence of a thrown error.
        request(HttpMethod.Delete, "/v1/me", accessToken)
    }

    /**
     * Submits a message report (`POST /v1/report/message`, bearer-authed) carrying the reported
     * [model], the message [content] and the [reason].
     */
    suspend fun reportMessage(accessToken: String, model: String, content: String, reason: String) {
        request(HttpMethod.Post, "/v1/report/message", accessToken) {
            // The body is sent as a plain map, relying on the client's content negotiation to
            // serialize it; all three fields are always present, even when empty.
            setBody(mapOf("model" to model, "content" to content, "reason" to reason))
        }
    }

    /** Dev sign-in by handle (`POST /v1/auth/dev/login`, no bearer token). */
    suspend fun devLogin(handle: String): AuthResult {
        // No access token is passed, so this request carries no Authorization header.
        val response = request(HttpMethod.Post, "/v1/auth/dev/login") {
            setBody(mapOf("handle" to handle))
        }
        return response.body<AuthResult>()
    }

    /**
     * Exchanges a refresh token for a fresh pair (`POST /v1/auth/refresh`).
     */
    suspend fun refresh(refreshToken: String): TokenBundle {
        val response = request(HttpMethod.Post, "/v1/auth/refresh") {
            setBody(mapOf("refreshToken" to refreshToken))
        }
        // The server wraps the new pair inside a response object, so only its tokens field is
        // returned; the old refresh token should not be reused after this succeeds.
        return response.body<RefreshResponse>().tokens
    }
}
