/*
 * Data types for the auth server and the account screens. The serializable classes mirror the
 * server's JSON, mostly under its snake_case names. The internal wrappers carry the single field
 * each endpoint takes or returns. AuthState and PasskeyResult are sealed, so callers handle every
 * case with an exhaustive when. PasskeyCeremony is the platform hook that turns the server's
 * options JSON into credential JSON.
 */
package chat.noko.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The signed-in account as the server sends it. */
@Serializable
data class AuthUser(
    val id: String,
    val nickname: String? = null,
    /** "premium" or "free". */
    val tier: String? = null,
    val avatar_url: String? = null,
    val avatar_key: String? = null,
    /** Badge slugs. */
    val badges: List<String> = emptyList(),
    val entitlements: List<WireEntitlement> = emptyList(),
    val created_at: String? = null,
)

/** An access/refresh token pair; [access_expires_at] is an ISO-8601 instant. */
@Serializable
data class TokenBundle(
    val access_token: String,
    val refresh_token: String,
    val access_expires_at: String? = null,
)

/** Who is signed in, as the app sees it. */
sealed class AuthState {
    data object Loading : AuthState()
    data object SignedOut : AuthState()
    /**
     * SignedIn pairs the account with the access token used for its requests.
     */
    data class SignedIn(val user: AuthUser, val accessToken: String) : AuthState()
    /**
     * The suspension reason may be null when none was given.
     */
    data class Suspended(val reason: String?) : AuthState()
}

/** A failed auth-server call: the user-facing [message], the HTTP status and the server's error code. */
class AuthException(message: String, val httpStatus: Int, val errorCode: String? = null) : Exception(message) {
    /**
     * Only status 401 counts; a 403, or any error code on another status, does not.
     */
    fun isUnauthorized(): Boolean = httpStatus == 401
}

/** Account usage as GET /v1/usage reports it (costs in micro-dollars). */
@Serializable
data class UsageSnapshot(
    val tier: String? = null,
    val cost_used_micros: Long = 0,
    val cost_limit_micros: Long = 0,
    val weekly_cost_used_micros: Long = 0,
    val weekly_cost_limit_micros: Long = 0,
    val credit_micros: Long = 0,
    val prompt_tokens: Long = 0,
    val completion_tokens: Long = 0,
    val cached_tokens: Long = 0,
    val bars: List<UsageBar> = emptyList(),
)

/** One usage meter: spend against the limit of one period. */
@Serializable
data class UsageBar(
    val label: String = "",
    val used_micros: Long = 0,
    val limit_micros: Long = 0,
)

/** A passkey sign-up in progress: its id, the creation options for the authenticator and their challenge. */
@Serializable
data class SignupBeginResult(
    @SerialName("signup_id") val signupId: String,
    val options: JsonElement,
    val challenge: String,
)

/** A device-code sign-in: the same codes and URL as a browser sign-in. */
typealias DeviceStartResult = BridgeAuthStart

/** The browser page that adds a passkey to the signed-in account. */
@Serializable
data class PasskeyBridgeStart(val url: String)

/** One signed-in session of the account; [current] marks the one making the request. */
@Serializable
data class SessionInfo(
    val id: String,
    val user_agent: String? = null,
    val created_at: String? = null,
    val last_seen_at: String? = null,
    val current: Boolean = false,
)

/**
 * Wrapper of the sessions list; a missing key decodes as an empty list.
 */
@Serializable
internal data class SessionsResponse(val sessions: List<SessionInfo> = emptyList())

/** A passkey registered to the account. */
@Serializable
data class PasskeyInfo(val id: String, val name: String? = null, val created_at: String? = null)

/**
 * Wrapper of the passkeys list; a missing key decodes as an empty list.
 */
@Serializable
internal data class PasskeysResponse(val passkeys: List<PasskeyInfo> = emptyList())

/**
 * The new token pair is nested under tokens. Unlike the list wrappers it has no default, so a body
 * without tokens fails to decode.
 */
@Serializable
internal data class RefreshResponse(val tokens: TokenBundle)

/**
 * These one-field request bodies have no SerialName, so their fields go on the wire under their
 * camelCase names, such as refreshToken.
 */
@Serializable
internal data class RefreshRequest(val refreshToken: String)

/**
 * Sent as {"handle": ...}.
 */
@Serializable
internal data class HandleRequest(val handle: String)

@Serializable
internal data class NicknameRequest(val nickname: String)

/**
 * userCode and deviceCode are sent under those camelCase keys.
 */
@Serializable
internal data class UserCodeRequest(val userCode: String)

@Serializable
internal data class DeviceCodeRequest(val deviceCode: String)

/** The platform's passkey authenticator. */
interface PasskeyCeremony {
    /** Signs in with a passkey for the request options JSON. */
    suspend fun get(optionsJson: String): PasskeyResult

    /** Creates a passkey for the creation options JSON. */
    suspend fun create(optionsJson: String): PasskeyResult
}

/** Outcome of a passkey ceremony; [Success.payloadJson] is the credential JSON for the server. */
sealed class PasskeyResult {
    /**
     * Only Success carries credential JSON and only Failure carries a message; Cancelled stands
     * apart from Failure, so a dismissed prompt is not treated as an error.
     */
    data class Success(val payloadJson: String) : PasskeyResult()
    data object Cancelled : PasskeyResult()
    data class Failure(val message: String) : PasskeyResult()
}
