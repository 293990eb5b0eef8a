package chat.noko.core.auth

import chat.noko.core.AgeBracket
import chat.noko.core.SettingsManager
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.SecureStorage
import chat.noko.core.platform.attestKeyChain
import chat.noko.core.platform.rebuildSealKey
import chat.noko.model.api.AppVersionManifest
import chat.noko.model.nokoJson
import kotlin.io.encoding.Base64
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

/**
 * True if the access token needs proactive refresh: expiration passed, un-parseable,
 * or within `leewaySeconds`. Pure/testable.
 */
fun accessNeedsRefresh(
    expiresAt: String?,
    now: Instant,
    leewaySeconds: Long,
): Boolean {
    // A null or unparseable expiry yields true, forcing a refresh rather than trusting an unknown
    // token.
    val exp = expiresAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
        ?: return true
    if (exp <= now) return true
    // With leeway 60, a token expiring in 59s refreshes; one expiring in 60s does not.
    return (exp - now).inWholeSeconds < leewaySeconds
}

/**
 * Merge a server-sent user with locally-held profile fields. For the same
 * account, an empty incoming `badges` or `entitlements` list keeps the local
 * value instead of clobbering it; a non-empty incoming list takes over.
 * A different account always takes the incoming user whole.
 */
fun mergeUser(
    old: AuthUser?,
    new: AuthUser,
): AuthUser {
    // An id mismatch means an account switch, so no local fields carry over.
    if (old == null || old.id != new.id) return new
    return new.copy(
        badges = new.badges.ifEmpty { old.badges },
        entitlements = new.entitlements.ifEmpty { old.entitlements },
    )
}

/**
 * Process-wide source of truth for "who is logged in."
 *
 * Process-wide singleton. Calls that need a session fail through requireToken before contacting
 * the server; the device and bridge start calls need only a configured api.
 */
object AuthManager {

    private const val KEY_AUTH_SESSION_SEALED = "noko_auth_session_v2"
    const val SEAL_LABEL_AUTH = "auth_session_v1"
    private const val USAGE_CACHE_TTL_MS = 20_000L

    private val json = nokoJson
    private val mutex = Mutex()
    private val apiMutex = Mutex()

    @Volatile private var baseUrl: String = ""
    @Volatile private var api: AuthApi? = null

    @Volatile private var session: Session? = null

    /**
     * Short-lived cache of the last usage snapshot. [cachedUsage] serves it for 20 seconds
     * after it was fetched; [invalidateUsageCache] drops it.
     */
    @Volatile private var usageCache: UsageCacheEntry? = null

    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    private val _usage = MutableStateFlow<UsageSnapshot?>(null)
    val usage: StateFlow<UsageSnapshot?> = _usage.asStateFlow()

    suspend fun init() {
        baseUrl = NokoConfig.apiServerBase
        api = AuthApi(baseUrl)

        // A session that fails to load leaves the state SignedOut, not an error.
        session = loadSession()
        _state.value =
            session?.let { AuthState.SignedIn(it.user, it.tokens.access_token) }
                ?: AuthState.SignedOut
    }

    // Reads and unseals the stored session; any failure counts as no session.
    private suspend fun loadSession(): Session? {
        val sealedB64 = SecureStorage.getString(KEY_AUTH_SESSION_SEALED) ?: return null
        // A wrong key, corrupt Base64 or bad JSON all yield null rather than throwing.
        return runCatching {
            val bytes = SecureStorage.unseal(SEAL_LABEL_AUTH, Base64.decode(sealedB64))
            try {
                json.decodeFromString(Session.serializer(), bytes.decodeToString())
            } finally {
                // Wipe the plaintext copy once decoded.
                bytes.fill(0)
            }
        }.getOrNull()
    }

    // Seals the session and stores it Base64-encoded; the plaintext bytes are wiped afterwards.
    private suspend fun persistSealed(s: Session) {
        val bytes = json.encodeToString(Session.serializer(), s).encodeToByteArray()
        try {
            val sealed = SecureStorage.seal(SEAL_LABEL_AUTH, bytes)
            SecureStorage.putString(KEY_AUTH_SESSION_SEALED, Base64.encode(sealed))
        } finally {
            bytes.fill(0)
        }
    }

    // Rebuilds the session seal key for the new flag, then re-seals the
    // current session under it.
    suspend fun applyBiometricBinding(enabled: Boolean) {
        // Captured before the key rebuild so the same session is re-sealed under the new key.
        val current = session
        rebuildSealKey(SEAL_LABEL_AUTH, enabled, enabled)
        // With no session there is nothing to re-seal, but the key is still rebuilt.
        if (current != null) persistSealed(current)
    }

    // Force a reseal of the on-disk session under the current seal key.
    internal suspend fun resealSession() {
        val current = session ?: return
        persistSealed(current)
    }

    // Wipe local state without calling the server.
    internal suspend fun signOutLocal() {
        // Clearing under the mutex keeps it from interleaving with other session changes.
        mutex.withLock { clearSessionLocked() }
    }

    fun currentUser(): AuthUser? = session?.user

    /**
     * Returns null when there is no session or the server rejects the refresh as unauthorized;
     * other auth errors propagate. The token is refreshed once it is within refreshLeewaySeconds
     * of expiry, so 60 means a token expiring in 45 seconds is already replaced.
     */
    suspend fun ensureFreshAccess(refreshLeewaySeconds: Long = 60L): String? {
        val current = session ?: return null
        if (!accessNeedsRefresh(current.tokens.access_expires_at, Clock.System.now(), refreshLeewaySeconds))
            return current.tokens.access_token

        val ok =
            try {
                refresh()
            } catch (e: AuthException) {
                if (e.isUnauthorized()) return null else throw e
            }
        // Reads the session again, since refresh() may have replaced or cleared it.
        return if (ok) session?.tokens?.access_token else null
    }

    /**
     * A missing or unrefreshable token is reported as a 401 so callers handle it like a server
     * rejection.
     */
    private suspend fun requireToken(): String =
        ensureFreshAccess() ?: throw AuthException("Sign-in expired", 401)

    /**
     * The token is obtained before the API, so a sign-in failure surfaces first.
     */
    private suspend inline fun <T> withAuth(block: (AuthApi, String) -> T): T {
        val token = requireToken()
        return block(requireApi(), token)
    }

    private data class UsageCacheEntry(val snapshot: UsageSnapshot, val fetchedAtMs: Long)

    private suspend fun storeAuthResult(res: AuthResult): AuthUser {
        val s = Session(res.user, res.tokens)
        // The stored session pairs this user with its own fresh tokens, replacing any earlier
        // session.
        store(s)
        return res.user
    }

    /**
     * Runs a user mutation with the current access token, then stores the
     * returned user together with the current session's tokens.
     */
    private suspend fun mutateUser(block: suspend (accessToken: String) -> AuthUser): AuthUser {
        // Checked before requireToken so an absent session reports 401 rather than whatever
        // requireToken raises.
        if (session == null) throw AuthException("Not signed in", 401)
        val token = requireToken()
        val updated = block(token)
        // The session is read again after the block, so a sign-out during the request raises this
        // instead of storing a user without tokens.
        val tokens = session?.tokens ?: throw AuthException("Sign-in expired", 401)
        store(Session(updated, tokens))
        return updated
    }

    // ── Passkey signup: the begin → attest → finish flow.

    suspend fun passkeySignupBegin(nickname: String, ageBracket: AgeBracket?): SignupBeginResult {
        return requireApi().passkeySignupBegin(nickname, ageBracket)
    }

    /**
     * Posts the device-attestation key chain for this signup in progress.
     *
     * `ceremonyChallenge` is base64url without padding; it is padded, decoded
     * to raw bytes and handed to the platform attestation.
     *
     * Returns silently on any failure; the signup does not depend on it.
     */
    suspend fun passkeySignupAttest(signupId: String, ceremonyChallenge: String) {
        // Decode or attestation failure ends the call here with nothing posted.
        val certChain = runCatching {
            // Base64 length must be a multiple of 4: a 43-char challenge pads to 44, a 22-char one
            // to 24, and a length already divisible by 4 gets no padding.
            val padded = ceremonyChallenge.padEnd(
                (ceremonyChallenge.length + 3) / 4 * 4,
                '=',
            )
            attestKeyChain(Base64.UrlSafe.decode(padded))
        }.getOrNull() ?: return

        runCatching {
            requireApi().passkeySignupAttest(signupId, certChain)
        }.onFailure { e ->
            // Failures are only reported in debug builds.
            if (NokoConfig.isDebug) println("signup device attestation failed: $e")
        }
    }

    /**
     * Complete the signup: the returned user and tokens are stored, exactly
     * like a login.
     */
    suspend fun passkeySignupFinish(signupId: String, attestationJson: String): AuthUser =
        storeAuthResult(requireApi().passkeySignupFinish(signupId, attestationJson))

    /** Abandons the in-progress signup. */
    suspend fun passkeySignupCancel(signupId: String) =
        requireApi().passkeySignupCancel(signupId)

    // ── Profile

    suspend fun uploadAvatar(bytes: ByteArray, contentType: String): AuthUser =
        mutateUser { requireApi().uploadAvatar(it, bytes, contentType) }

    suspend fun fetchAppVersion(): AppVersionManifest = requireApi().appVersion()

    /** Fetches the account usage, reusing a cached result younger than 20s unless
     *  [force] is set; each fresh result is cached and published. */
    suspend fun fetchUsage(force: Boolean = false): UsageSnapshot {
        val tok = requireToken()
        val now = Clock.System.now().toEpochMilliseconds()
        // A cached entry is reused only while it is under 20,000 ms old, so one fetched at 1,000
        // ms still serves a call at 20,999 ms but not at 21,000 ms.
        if (!force) usageCache?.takeIf { now - it.fetchedAtMs < 20_000L }?.let { return it.snapshot }
        val fresh = requireApi().fetchUsage(tok)
        // The timestamp is the one taken before the request, so the 20s window counts from when
        // the fetch started, not when it finished.
        usageCache = UsageCacheEntry(fresh, now)
        _usage.value = fresh
        return fresh
    }

    /**
     * Debug builds only: replaces the cached usage with [snapshot] and publishes it
     * without a network round-trip. No-op in release builds.
     */
    fun debugForceUsage(snapshot: UsageSnapshot) {
        if (!NokoConfig.isDebug) return
        // The forced snapshot gets a fresh timestamp, so unforced fetchUsage calls return it for
        // the next 20s instead of overwriting it.
        usageCache = UsageCacheEntry(snapshot, Clock.System.now().toEpochMilliseconds())
        _usage.value = snapshot
    }

    /**
     * Re-fetches the profile with a fresh access token from [ensureFreshAccess] and
     * stores it together with the current session's tokens. Does nothing when no
     * access token is available or there is no session.
     */
    suspend fun refreshProfile() {
        val freshAccess = ensureFreshAccess() ?: return
        val fresh = requireApi().getMe(freshAccess)
        // The profile is fetched before the session is checked; if the session is gone by then,
        // the result is dropped and nothing is stored.
        session?.tokens?.let { store(Session(fresh, it)) }
    }

    fun hasByok(): Boolean {
        val ents = session?.user?.entitlements ?: return false
        return byokActive(ents, Clock.System.now())
    }

    /** Starts a BYOK trial and refreshes the profile. */
    suspend fun startByokTrial(): WireEntitlement {
        val tok = requireToken()
        val out = requireApi().startByokTrial(tok)
        // The entitlement is returned only after the profile refresh, so hasByok reflects the
        // trial once this call completes.
        refreshProfile()
        return out
    }

    suspend fun startWebCheckout(product: String): String {
        val tok = requireToken()
        return requireApi().webCheckout(tok, product).url
    }

    suspend fun startCeCheckout(): String = startWebCheckout("ce")

    suspend fun webPortalUrl(): String {
        val tok = requireToken()
        return requireApi().webPortal(tok).url
    }

    suspend fun verifyApplePurchase(signedTransaction: String) {
        // The token is obtained before the API client, and the profile refresh runs only if the
        // server call returns without throwing.
        val token = requireToken()
        requireApi().verifyApplePurchase(token, signedTransaction)
        refreshProfile()
    }

    suspend fun verifyAppleCredit(signedTransaction: String) {
        val token = requireToken()
        requireApi().verifyAppleCredit(token, signedTransaction)
        // Credits change usage rather than the profile, so usage is re-fetched with force = true
        // to bypass any cached value right after the server accepts the transaction.
        fetchUsage(force = true)
    }

    suspend fun verifyGooglePurchase(purchaseToken: String, productId: String) {
        val token = requireToken()
        requireApi().verifyGooglePurchase(token, purchaseToken, productId)
        refreshProfile()
    }

    suspend fun verifyGoogleCredit(purchaseToken: String, productId: String) {
        val token = requireToken()
        requireApi().verifyGoogleCredit(token, purchaseToken, productId)
        fetchUsage(force = true)
    }

    suspend fun passkeyRegisterBegin(): String {
        // The token and API are fetched before any network call, so a missing session or client
        // fails here and the request is never sent.
        val t = requireToken(); val api = requireApi()
        return api.passkeyRegisterBegin(t)
    }
    suspend fun passkeyRegisterFinish(attestationJson: String) {
        val t = requireToken(); val api = requireApi()
        api.passkeyRegisterFinish(t, attestationJson)
    }

    suspend fun passkeyBridgeStart(): PasskeyBridgeStart {
        val t = requireToken(); val api = requireApi()
        return api.passkeyBridgeStart(t)
    }

    suspend fun listSessions(): List<SessionInfo> {
        val t = requireToken(); val api = requireApi()
        return api.listSessions(t)
    }
    /**
     * The session id goes to the server unchanged.
     */
    suspend fun revokeSession(sessionId: String) {
        val t = requireToken(); val api = requireApi()
        api.revokeSession(t, sessionId)
    }

    suspend fun listPasskeys(): List<PasskeyInfo> {
        val token = requireToken()
        return requireApi().listPasskeys(token)
    }

    suspend fun deletePasskey(passkeyId: String) {
        val token = requireToken()
        requireApi().deletePasskey(token, passkeyId)
    }

    suspend fun deleteAccount() {
        val token = requireToken()
        requireApi().deleteAccount(token)
        // Once the server has deleted the account, drop the local session as well.
        mutex.withLock { clearSessionLocked() }
    }

    /**
     * Reports a message for moderation, sent with the signed-in user's token.
     */
    suspend fun reportMessage(modelId: String, reportedContent: String, reason: String) {
        val apiRef = requireApi()
        val t = requireToken()
        apiRef.reportMessage(t, modelId, reportedContent, reason)
    }

    suspend fun deviceStart(): DeviceStartResult = requireApi().deviceStart()

    suspend fun bridgeLoginStart(): BridgeAuthStart = requireApi().bridgeLoginStart()

    suspend fun bridgeSignupStart(nickname: String, ageBracket: AgeBracket?): BridgeAuthStart =
        requireApi().bridgeSignupStart(nickname, ageBracket)

    /** Polls the device-link flow; stores the session once the link is approved. */
    suspend fun devicePoll(deviceCode: String): DevicePollResult {
        val res = requireApi().devicePoll(deviceCode)
        val u = res.user
        val t = res.tokens
        // A session is stored only when the status is "approved" and both user and tokens are
        // present; any other poll result, including pending or denied, is returned unchanged so
        // the caller keeps polling or stops.
        if (res.status == "approved" && u != null && t != null) {
            store(Session(u, t))
        }
        return res
    }

    suspend fun deviceLinkInfo(userCode: String): DeviceLinkInfo =
        withAuth { api, token -> api.deviceInfo(token, userCode) }

    suspend fun approveDeviceLink(userCode: String) {
        withAuth { api, token -> api.deviceApprove(token, userCode) }
    }

    suspend fun denyDeviceLink(userCode: String) {
        withAuth { api, token -> api.deviceDeny(token, userCode) }
    }

    fun invalidateUsageCache() {
        usageCache = null
    }

    /** The cached usage snapshot, or null when none is cached or it is 20 seconds old or older. */
    fun cachedUsage(): UsageSnapshot? {
        val cached = usageCache ?: return null
        val now = Clock.System.now().toEpochMilliseconds()
        // The cache is stale at exactly 20 seconds: an entry fetched at 1,000 ms is served up to
        // 20,999 ms and dropped from 21,000 ms. An entry dated in the future gives a negative
        // difference and is still served.
        if (now - cached.fetchedAtMs >= 20_000L) return null
        return cached.snapshot
    }

    suspend fun deleteAvatar(): AuthUser =
        mutateUser { token -> requireApi().deleteAvatar(token) }

    suspend fun passkeyLoginBegin(): String = requireApi().passkeyLoginBegin()

    /**
     * The login result goes through storeAuthResult, so the returned user matches the stored
     * session.
     */
    suspend fun passkeyLoginFinish(assertionJson: String): AuthUser {
        val result = requireApi().passkeyLoginFinish(assertionJson)
        return storeAuthResult(result)
    }

    suspend fun devLogin(handle: String): AuthUser {
        val res = requireApi().devLogin(handle)
        return storeAuthResult(res)
    }

    /** Sets the optional display name and returns the updated user. */
    suspend fun setNickname(nickname: String): AuthUser = mutateUser { token ->
        requireApi().setNickname(token, nickname)
    }

    /**
     * Rotates tokens under the lock. If another caller already rotated the
     * stored refresh token while this one waited, returns true without calling
     * the API. Returns false when there is no session, refresh token or user.
     * On an unauthorized [AuthException] the session is cleared and the
     * exception is rethrown; other failures propagate unchanged.
     */
    suspend fun refresh(): Boolean {
        // The refresh token is captured before taking the lock, so after waiting it can be
        // compared with the stored one to detect a rotation done by another caller.
        val usedRefresh = session?.tokens?.refresh_token ?: return false
        return mutex.withLock {
            // Another caller may have rotated while we waited for the lock.
            val current = session?.tokens?.refresh_token ?: return@withLock false
            if (current != usedRefresh) return@withLock true
            try {
                val fresh = requireApi().refresh(current)
                // The user is read only after the API call, so a session cleared meanwhile yields
                // false rather than storing tokens without a user.
                val user = session?.user ?: return@withLock false
                store(Session(user, fresh))
                true
            } catch (e: AuthException) {
                // Only an unauthorized failure drops the session; other auth errors keep it for a
                // later retry.
                if (e.isUnauthorized()) clearSessionLocked()
                throw e
            }
        }
    }

    /** Logs the refresh token out server-side, ignoring failures, then clears locally. */
    suspend fun signOut() {
        val refresh = session?.tokens?.refresh_token
        if (refresh != null) {
            // A failed server logout is swallowed so the local session is still cleared below.
            runCatching { requireApi().logout(refresh) }
        }
        mutex.withLock { clearSessionLocked() }
    }

    /** Drops the cached session and transitions to [AuthState.Suspended]. */
    suspend fun markSuspended(reason: String? = null) {
        // Holds mutex so clearing and the Suspended state land together; Suspended overwrites the
        // SignedOut set by clearSessionLocked.
        mutex.withLock {
            clearSessionLocked()
            _state.value = AuthState.Suspended(reason)
        }
    }

    /** Leaves the suspended state for SignedOut so the user can sign in again. */
    fun dismissSuspended() {
        // Only a Suspended state moves to SignedOut; any other state is left unchanged.
        if (_state.value is AuthState.Suspended) {
            _state.value = AuthState.SignedOut
        }
    }

    /**
     * Caller must hold mutex. Clears storage, memory and usage before publishing SignedOut, so
     * observers never see SignedOut with a session still cached.
     */
    private suspend fun clearSessionLocked() {
        SecureStorage.remove("noko_auth_session_v2")
        session = null
        usageCache = null
        _usage.value = null
        _state.value = AuthState.SignedOut
        // Turn biometric unlock off; failures are ignored.
        runCatching { SettingsManager.setBiometricAuth(false) }
        // Rebuild the session seal key; failures are ignored.
        runCatching {
            rebuildSealKey("auth_session_v1", false, false)
        }
    }

    private suspend fun store(s: Session) {
        // Drop the usage cache when the stored user changes; keep it for the same user.
        val prev = session?.user?.id
        // Compares before session is replaced, so prev is the outgoing user; a first store has
        // null and always clears.
        if (prev != s.user.id) {
            usageCache = null
            _usage.value = null
        }
        // Merge the new user with the previously stored one.
        val merged = s.copy(user = mergeUser(session?.user, s.user))
        // Memory is updated before persisting, so a failing persistSealed leaves session set but
        // SignedIn unpublished.
        session = merged
        persistSealed(merged)
        _state.value = AuthState.SignedIn(merged.user, merged.tokens.access_token)
    }

    internal suspend fun requireApi(): AuthApi = apiMutex.withLock {
        val base = NokoConfig.apiServerBase
        val cached = api
        // Reuses the cached client only while the configured base still matches the one it was
        // built for; a changed base closes the old client before a new one replaces it.
        if (cached != null && base == baseUrl) return@withLock cached
        cached?.close()
        baseUrl = base
        AuthApi(base).also { api = it }
    }

    @Serializable
    private data class Session(val user: AuthUser, val tokens: TokenBundle)
}
