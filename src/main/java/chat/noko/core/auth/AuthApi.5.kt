package chat.noko.core.auth

import chat.noko.core.AgeBracket
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file shows part of the AuthApi class: its bridge signup, device link and passkey calls.
// Member used here but declared in other parts of the class:
// private suspend fun request(method: HttpMethod, path: String, token: String? = null, configure: (HttpRequestBuilder.() -> Unit)? = null): HttpResponse
class AuthApi(private val baseUrl: String) {

    /**
     * Sends no token, unlike the other calls here, which all take an access token.
     */
    suspend fun bridgeSignupStart(nickname: String, ageBracket: AgeBracket?): BridgeAuthStart =
        request(
            HttpMethod.Post,
            "/v1/auth/passkey/bridge-signup/start",
        ) {
            setBody(buildJsonObject {
                put("nickname", nickname)
                // A null bracket is still sent, as an explicit JSON null rather than an omitted
                // key.
                put("ageBracket", ageBracket?.name)
            })
        }.body()

    // --- Device link ---

    suspend fun deviceInfo(accessToken: String, userCode: String): DeviceLinkInfo =
        request(HttpMethod.Get, "/v1/me/device/$userCode", token = accessToken).body()

    suspend fun deviceApprove(accessToken: String, userCode: String) {
        request(
            HttpMethod.Post,
            "/v1/me/device/approve",
            token = accessToken,
        ) {
            // The user code travels in the body here, while deviceInfo puts it in the URL path.
            setBody(buildJsonObject { put("userCode", userCode) })
        }
    }

    /**
     * Mirrors deviceApprove with the same body; only the path differs.
     */
    suspend fun deviceDeny(accessToken: String, userCode: String) {
        request(
            HttpMethod.Post,
            "/v1/me/device/deny",
            token = accessToken,
        ) {
            setBody(buildJsonObject { put("userCode", userCode) })
        }
    }

    // --- Passkey bridge ---

    suspend fun passkeyBridgeStart(accessToken: String): PasskeyBridgeStart =
        request(
            HttpMethod.Post,
            "/v1/auth/passkey/bridge/start",
            token = accessToken,
        ) {
            // An empty JSON object is sent as the body instead of no body at all.
            setBody(buildJsonObject { })
        }.body()

    // --- Passkey registration ---

    suspend fun passkeyRegisterBegin(accessToken: String): String =
        request(HttpMethod.Post, "/v1/auth/passkey/register/begin", token = accessToken)
            .bodyAsText()

    /**
     * The response body is never read, so this returns once the request completes.
     */
    suspend fun passkeyRegisterFinish(accessToken: String, attestationJson: String) {
        request(
            HttpMethod.Post,
            "/v1/auth/passkey/register/finish",
            token = accessToken,
        ) {
            // The attestation goes as one JSON string field holding the serialized JSON, not as a
            // nested object.
            setBody(buildJsonObject { put("attestation", attestationJson) })
        }
    }

}
