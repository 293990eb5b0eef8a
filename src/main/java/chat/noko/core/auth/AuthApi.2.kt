package chat.noko.core.auth

import chat.noko.core.AgeBracket
import chat.noko.core.api.createPinnedHttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * Thin wrapper around the auth REST API. Construct with the base URL and
 * invoke the passkey methods.
 */
class AuthApi(
    baseUrl: String,
) {
    private val base = baseUrl.trimEnd('/')
    private val client = createPinnedHttpClient(base, ::configureClient)

    // Returns the response on a success status; otherwise reads the body and hands it to throwForStatus.
    private suspend fun request(
        method: HttpMethod,
        path: String,
        bearer: String? = null,
        configure: (HttpRequestBuilder.() -> Unit) = { configureRequest(this) },
    ): HttpResponse {
        val statement = client.prepareRequest {
            this.method = method
            url("$base$path")
            if (bearer != null) header("Authorization", "Bearer $bearer")
            // The configure block runs last, so it can override the method, URL or Authorization
            // header set above.
            configure()
        }
        val response = statement.execute()
        if (response.status.isSuccess()) return response
        // The body is read only on failure; on success it stays unread so callers can decode it
        // with body().
        val bodyText = response.bodyAsText()
        // No return follows, so throwForStatus must have type Nothing for this function to
        // compile.
        throwForStatus(response.status, bodyText)
    }

    // -------------------------------------------------------------------------
    // Passkey sign-up
    // -------------------------------------------------------------------------

    suspend fun passkeySignupBegin(nickname: String, ageBracket: AgeBracket?): SignupBeginResult {
        return request(
            method = HttpMethod.Post,
            path = "/v1/auth/passkey/signup/begin",
            configure = { passkeySignupBeginConfig(nickname, ageBracket, this) },
        ).body()
    }

    suspend fun passkeySignupFinish(signupId: String, attestationJson: String): AuthResult {
        return request(
            method = HttpMethod.Post,
            path = "/v1/auth/passkey/signup/finish?signup_id=$signupId",
            configure = { passkeySignupFinishConfig(attestationJson, this) },
        ).body()
    }

    suspend fun passkeySignupAttest(signupId: String, chain: List<String>) {
        // The response body is ignored; a success status is the only outcome checked, and anything
        // else throws.
        request(
            method = HttpMethod.Post,
            path = "/v1/auth/passkey/signup/attest?signup_id=$signupId",
            configure = { passkeySignupAttestConfig(chain, this) },
        )
    }

}
