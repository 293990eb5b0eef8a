package chat.noko.core.auth

import chat.noko.core.AgeBracket
import chat.noko.core.api.createPinnedHttpClient
import chat.noko.core.api.installNokoServerDefaults
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.PlatformInfo
import chat.noko.model.api.AppleVerifyRequest
import chat.noko.model.api.GoogleVerifyRequest
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.UserAgentConfig
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AuthApi {
    /** Pinned client with the Noko server defaults and the app's user agent. */
    private val client: HttpClient = createPinnedHttpClient {
        configurePinnedClient()
    }

    private fun HttpClientConfig<*>.configurePinnedClient() {
        // Server defaults go in before the user agent plugin, so this client's agent is the one
        // configured here.
        installNokoServerDefaults()
        install(UserAgent) {
            userAgentConfig()
        }
    }

    private fun UserAgentConfig.userAgentConfig() {
        // The agent string is built once when the client is configured, so it reflects the version
        // and OS label at that time.
        agent = "Noko/${NokoConfig.versionName} (${PlatformInfo.osLabel})"
    }

    // ----------------------------------------------------------------------
    // Passkey auth
    // ----------------------------------------------------------------------

    /**
     * Body for starting passkey registration: the nickname and the wire form
     * of the optional age bracket.
     */
    private fun HttpRequestBuilder.passkeySignupBeginRequest(
        nickname: String,
        ageBracket: AgeBracket?,
    ) {
        contentType(ContentType.Application.Json)
        // A null bracket is passed through as null, so the request can omit or null the field
        // rather than send a default.
        setBody(SignupBeginRequest(nickname, ageBracket?.wire))
    }

    /**
     * Body for finishing passkey registration: the authenticator's attestation
     * JSON, sent as is.
     */
    private fun HttpRequestBuilder.passkeySignupFinishRequest(
        attestationJson: String,
    ) {
        contentType(ContentType.Application.Json)
        // The attestation string goes out untouched, so it must already be the full JSON the
        // server expects; nothing here wraps or validates it.
        setBody(attestationJson)
    }

    /**
     * Body for the device attestation step of passkey registration: the
     * attestation chain.
     */
    private fun HttpRequestBuilder.passkeySignupAttestRequest(
        chain: List<String>,
    ) {
        contentType(ContentType.Application.Json)
        setBody(DeviceAttestRequest(chain))
    }

    // ----------------------------------------------------------------------
    // Passkey login
    // ----------------------------------------------------------------------

    /**
     * Body for beginning a passkey login: an empty JSON object `{}`.
     */
    private fun HttpRequestBuilder.passkeyLoginBeginRequest() {
        contentType(ContentType.Application.Json)
        // The server gets a literal "{}" instead of no body, so the request still carries a JSON
        // content type with a parseable object.
        setBody("{}")
    }

    /**
     * Body for finishing a passkey login: the authenticator's assertion JSON,
     * sent as is.
     */
    private fun HttpRequestBuilder.passkeyLoginFinishRequest(
        assertionJson: String,
    ) {
        contentType(ContentType.Application.Json)
        // Like the signup finish body, the assertion is sent verbatim and must already be complete
        // JSON.
        setBody(assertionJson)
    }

    // IAP / purchases — a purchase verify and a credit verify for each store.
    /**
     * Send an Apple StoreKit 2 signed transaction to the server for
     * verification.
     */
    private fun HttpRequestBuilder.verifyApplePurchaseRequest(
        signedTransaction: String,
    ) {
        contentType(ContentType.Application.Json)
        setBody(AppleVerifyRequest(signedTransaction = signedTransaction))
    }

    /**
     * Credit-product verify: send an Apple StoreKit 2 signed transaction.
     */
    private fun HttpRequestBuilder.verifyAppleCreditRequest(
        signedTransaction: String,
    ) {
        // The body is identical to the purchase verify; only the endpoint using it tells a credit
        // from a purchase.
        contentType(ContentType.Application.Json)
        setBody(AppleVerifyRequest(signedTransaction = signedTransaction))
    }

    /** Send a Google Play purchaseToken + productId for verification. */
    private fun HttpRequestBuilder.verifyGooglePurchaseRequest(
        purchaseToken: String,
        productId: String,
    ) {
        contentType(ContentType.Application.Json)
        setBody(
            GoogleVerifyRequest(
                purchaseToken = purchaseToken,
                productId = productId,
            ),
        )
    }

    /**
     * Credit-product verify: send a Google Play `purchaseToken` +
     * `productId`.
     */
    private fun HttpRequestBuilder.verifyGoogleCreditRequest(
        purchaseToken: String,
        productId: String,
    ) {
        // Same body as the Google purchase verify; the caller's endpoint decides whether it counts
        // as a credit.
        contentType(ContentType.Application.Json)
        setBody(
            GoogleVerifyRequest(
                purchaseToken = purchaseToken,
                productId = productId,
            ),
        )
    }

    // ----------------------------------------------------------------------
    // Device flow
    // ----------------------------------------------------------------------
    private fun HttpRequestBuilder.deviceStartRequest() {
        contentType(ContentType.Application.Json)
        setBody("{}")
    }

    /**
     * Only the device code travels in the body; unlike the start request it is never an empty
     * object.
     */
    private fun HttpRequestBuilder.devicePollRequest(
        deviceCode: String,
    ) {
        contentType(ContentType.Application.Json)
        setBody(DeviceCodeRequest(deviceCode))
    }

    // Bridge login start sends an empty JSON object.
    private fun HttpRequestBuilder.bridgeLoginStartRequest() {
        contentType(ContentType.Application.Json)
        setBody("{}")
    }
}
