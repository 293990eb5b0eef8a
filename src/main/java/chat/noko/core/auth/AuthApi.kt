package chat.noko.core.auth

import chat.noko.core.AgeBracket
import chat.noko.core.api.classifyNetworkException
import chat.noko.core.api.createPinnedHttpClient
import chat.noko.core.api.installNokoServerDefaults
import chat.noko.core.api.jsonBody
import chat.noko.core.api.parseWireError
import chat.noko.core.api.resource
import chat.noko.core.api.resourceForCode
import chat.noko.core.api.unknownErrorText
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.PlatformInfo
import chat.noko.model.api.AppVersionManifest
import chat.noko.model.api.AppleVerifyRequest
import chat.noko.model.api.BillingVerifyResponse
import chat.noko.model.api.CreditVerifyResponse
import chat.noko.model.api.GoogleVerifyRequest
import chat.noko.model.nokoJson
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.error_api
import chat.noko.shared.resources.error_auth
import chat.noko.shared.resources.error_bad_request
import chat.noko.shared.resources.error_conflict
import chat.noko.shared.resources.error_forbidden
import chat.noko.shared.resources.error_not_found
import chat.noko.shared.resources.error_rate_limited
import chat.noko.shared.resources.error_server
import chat.noko.shared.resources.error_signin_failed
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.UserAgentConfig
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import org.jetbrains.compose.resources.getString

/**
 * Serialization goes through the shared nokoJson instance so auth payloads use the same
 * configuration as the other API models.
 */
private val json: Json = nokoJson

// Device-pairing approval status strings.
const val DEVICE_STATUS_PENDING = "pending"
const val DEVICE_STATUS_APPROVED = "approved"
const val DEVICE_STATUS_DENIED = "denied"
const val DEVICE_STATUS_EXPIRED = "expired"

// Structured BE code first via its resource, else plain network class, else the raw
// message (first 200 chars, if not blank) — then unknownErrorText.
suspend fun humanizeAuthException(e: Throwable): String {
    if (e is AuthException) {
        // A known error code wins over the server message, so the text comes from localized
        // resources; an unknown code falls through to the message.
        resourceForCode(e.errorCode)?.let { return getString(it) }
        return e.message ?: getString(Res.string.error_auth)
    }
    classifyNetworkException(e)?.let { return getString(resource(it)) }
    // Blank or missing messages are skipped so the user never sees an empty error.
    e.message?.take(200)?.takeIf { it.isNotBlank() }?.let { return it }
    return unknownErrorText(e)
}

/**
 * Thin wrapper around the auth REST API. Construct with the base URL and
 * invoke the passkey methods.
 *
 * Thin HTTP client for the public auth surface. Each call is a `suspend` one-shot.
 *
 * Every endpoint path is appended directly to base, so base must not end with a slash or paths get
 * a double slash.
 */
class AuthApi(
    baseUrl: String,
) {
    /**
     * Trailing slashes are stripped so "$base/v1/..." never produces a double slash.
     */
    private val base = baseUrl.trimEnd('/')

    /** Pinned client with the Noko server defaults and the app's user agent. */
    private val client: HttpClient = createPinnedHttpClient(base) {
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

    // Returns the response on a success status; otherwise reads the body and hands it to throwForStatus.
    private suspend fun request(
        method: HttpMethod,
        path: String,
        token: String? = null,
        configure: (HttpRequestBuilder.() -> Unit)? = null,
    ): HttpResponse {
        val statement = client.prepareRequest {
            this.method = method
            url("$base$path")
            if (token != null) header("Authorization", "Bearer $token")
            // The configure block runs last, so it can override the method, URL or Authorization
            // header set above.
            configure?.invoke(this)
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
            configure = { passkeySignupBeginRequest(nickname, ageBracket) },
        ).body()
    }

    suspend fun passkeySignupFinish(signupId: String, attestationJson: String): AuthResult {
        return request(
            method = HttpMethod.Post,
            path = "/v1/auth/passkey/signup/finish?signup_id=$signupId",
            configure = { passkeySignupFinishRequest(attestationJson) },
        ).body()
    }

    suspend fun passkeySignupAttest(signupId: String, chain: List<String>) {
        // The response body is ignored; a success status is the only outcome checked, and anything
        // else throws.
        request(
            method = HttpMethod.Post,
            path = "/v1/auth/passkey/signup/attest?signup_id=$signupId",
            configure = { passkeySignupAttestRequest(chain) },
        )
    }

    // Best effort: any failure of the cancel call is swallowed.
    suspend fun passkeySignupCancel(signupId: String) {
        runCatching {
            // signupId is interpolated into the query string without URL encoding, so it must
            // already be query-safe.
            client.post("$base/v1/auth/passkey/signup/cancel?signup_id=$signupId")
        }
    }

    suspend fun passkeyLoginBegin(): String =
        request(HttpMethod.Post, "/v1/auth/passkey/login/begin") {
            passkeyLoginBeginRequest()
        }.bodyAsText()

    /**
     * The assertion is sent as the raw JSON string it arrives as, so it must already be valid
     * JSON.
     */
    suspend fun passkeyLoginFinish(assertionJson: String): AuthResult =
        request(HttpMethod.Post, "/v1/auth/passkey/login/finish") {
            passkeyLoginFinishRequest(assertionJson)
        }.body()

    /** Posts the StoreKit signed transaction of a purchase to the server for verification. */
    suspend fun verifyApplePurchase(token: String, signedTransaction: String): BillingVerifyResponse =
        request(HttpMethod.Post, "/v1/billing/apple/verify", token) {
            verifyApplePurchaseRequest(signedTransaction)
        }.body()

    /** Posts the StoreKit signed transaction of a credit purchase to the same verify endpoint. */
    suspend fun verifyAppleCredit(token: String, signedTransaction: String): CreditVerifyResponse =
        request(HttpMethod.Post, "/v1/billing/apple/verify", token) {
            verifyAppleCreditRequest(signedTransaction)
        }.body()

    /**
     * Takes token as the bearer; the device and bridge calls send none because they run before
     * sign-in.
     */
    suspend fun verifyGooglePurchase(token: String, purchaseToken: String, productId: String): BillingVerifyResponse {
        return request(HttpMethod.Post, "/v1/billing/google/verify", token) {
            verifyGooglePurchaseRequest(purchaseToken, productId)
        }.body()
    }

    // Credit purchases are verified through the same endpoint as regular purchases.
    suspend fun verifyGoogleCredit(token: String, purchaseToken: String, productId: String): CreditVerifyResponse {
        // Same path and body as verifyGooglePurchase, but the reply is decoded as
        // CreditVerifyResponse, so this endpoint's response must carry the fields that type
        // expects.
        return request(HttpMethod.Post, "/v1/billing/google/verify", token) {
            verifyGoogleCreditRequest(purchaseToken, productId)
        }.body()
    }

    /**
     * Sends a JSON content type with an empty object as the body.
     */
    suspend fun deviceStart(): DeviceStartResult {
        return request(HttpMethod.Post, "/v1/auth/device/start") {
            deviceStartRequest()
        }.body()
    }

    /**
     * Sends the device code from deviceStart; the reply is decoded as DevicePollResult whether or
     * not sign-in has finished.
     */
    suspend fun devicePoll(deviceCode: String): DevicePollResult {
        return request(HttpMethod.Post, "/v1/auth/device/token") {
            devicePollRequest(deviceCode)
        }.body()
    }

    suspend fun bridgeLoginStart(): BridgeAuthStart {
        return request(HttpMethod.Post, "/v1/auth/passkey/bridge-login/start") {
            bridgeLoginStartRequest()
        }.body()
    }

    /**
     * Sends no token, unlike the other calls here, which all take an access token.
     */
    suspend fun bridgeSignupStart(nickname: String, ageBracket: AgeBracket?): BridgeAuthStart =
        request(
            HttpMethod.Post,
            "/v1/auth/passkey/bridge-signup/start",
        ) {
            configureBridgeSignupStart(nickname, ageBracket)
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
            configureDeviceApprove(userCode)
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
            configureDeviceDeny(userCode)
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
            configurePasskeyBridgeStart()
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
            // The attestation JSON is sent as the body, as the sign-up and login finish calls do.
            configurePasskeyRegisterFinish(attestationJson)
        }
    }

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
            // All three fields are always present, even when empty.
            configureReportMessage(model, content, reason)
        }
    }

    /** Dev sign-in by handle (`POST /v1/auth/dev/login`, no bearer token). */
    suspend fun devLogin(handle: String): AuthResult {
        // No access token is passed, so this request carries no Authorization header.
        val response = request(HttpMethod.Post, "/v1/auth/dev/login") {
            configureDevLogin(handle)
        }
        return response.body<AuthResult>()
    }

    /**
     * Exchanges a refresh token for a fresh pair (`POST /v1/auth/refresh`).
     */
    suspend fun refresh(refreshToken: String): TokenBundle {
        val response = request(HttpMethod.Post, "/v1/auth/refresh") {
            configureRefresh(refreshToken)
        }
        // The server wraps the new pair inside a response object, so only its tokens field is
        // returned; the old refresh token should not be reused after this succeeds.
        return response.body<RefreshResponse>().tokens
    }

    /**
     * The nickname goes as a JSON body, and the updated user comes back wrapped in a UserEnvelope.
     */
    suspend fun setNickname(accessToken: String, nickname: String): AuthUser {
        val response = request(HttpMethod.Post, "/v1/me/nickname", accessToken) {
            configureSetNickname(nickname)
        }
        return response.body<UserEnvelope>().user
    }

    /** Uploads the avatar image bytes with the given content type to `PUT /v1/me/avatar`. */
    suspend fun uploadAvatar(accessToken: String, bytes: ByteArray, contentType: String): AuthUser {
        val response = request(HttpMethod.Put, "/v1/me/avatar", accessToken) {
            configureUploadAvatar(contentType, bytes)
        }
        return response.body<UserEnvelope>().user
    }

    /**
     * No request body is sent; the server returns the user after removing the avatar.
     */
    suspend fun deleteAvatar(accessToken: String): AuthUser {
        val response = request(HttpMethod.Delete, "/v1/me/avatar", accessToken)
        return response.body<UserEnvelope>().user
    }

    suspend fun fetchUsage(accessToken: String): UsageSnapshot =
        request(HttpMethod.Get, "/v1/usage", accessToken).body()

    /**
     * Unlike the profile mutations, this decodes AuthUser directly with no envelope.
     */
    suspend fun getMe(accessToken: String): AuthUser =
        request(HttpMethod.Get, "/v1/me", accessToken).body()

    suspend fun startByokTrial(accessToken: String): WireEntitlement =
        request(HttpMethod.Post, "/v1/billing/trial/byok", accessToken).body()

    suspend fun webCheckout(accessToken: String, product: String): WebCheckoutResult =
        request(HttpMethod.Post, "/v1/billing/web/checkout", accessToken) {
            configureWebCheckout(product)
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

    // Private request-body configurators that fill an HttpRequestBuilder with a JSON or
    // raw body and its type information for each auth endpoint.

    private fun HttpRequestBuilder.configureBridgeSignupStart(nickname: String, ageBracket: AgeBracket?) {
        // When no age bracket is given, the wire field is null rather than defaulted, so the
        // request does not claim any bracket.
        jsonBody(SignupBeginRequest(nickname, ageBracket?.wire))
    }

    private fun HttpRequestBuilder.configureDeviceApprove(userCode: String) {
        jsonBody(UserCodeRequest(userCode))
    }

    /**
     * The body is identical to the approve body; nothing in it says approve or deny, so only the
     * request target tells the two apart.
     */
    private fun HttpRequestBuilder.configureDeviceDeny(userCode: String) {
        jsonBody(UserCodeRequest(userCode))
    }

    // The endpoint expects an empty JSON object as its body.
    private fun HttpRequestBuilder.configurePasskeyBridgeStart() {
        // This passes a literal JSON string, the same way the attestation is passed.
        jsonBody("{}")
    }

    // The attestation is already serialized JSON and is sent as-is.
    private fun HttpRequestBuilder.configurePasskeyRegisterFinish(attestationJson: String) {
        jsonBody(attestationJson)
    }

    private fun HttpRequestBuilder.configureReportMessage(model: String, content: String, reason: String) {
        jsonBody(MessageReportRequest(model, content, reason))
    }

    private fun HttpRequestBuilder.configureDevLogin(handle: String) {
        jsonBody(HandleRequest(handle))
    }

    private fun HttpRequestBuilder.configureRefresh(refreshToken: String) {
        jsonBody(RefreshRequest(refreshToken))
    }

    private fun HttpRequestBuilder.configureSetNickname(nickname: String) {
        jsonBody(NicknameRequest(nickname))
    }

    // Raw image bytes with the caller-supplied content type instead of a JSON body.
    private fun HttpRequestBuilder.configureUploadAvatar(contentType: String, bytes: ByteArray) {
        // The content type is set from the caller's value because the body is raw bytes and
        // carries no type of its own.
        header("Content-Type", contentType)
        setBody(bytes)
    }

    private fun HttpRequestBuilder.configureWebCheckout(product: String) {
        jsonBody(WebCheckoutRequest(product))
    }
}
