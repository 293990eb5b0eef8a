package chat.noko.core.auth

import chat.noko.core.platform.NokoConfig
import chat.noko.model.api.AppVersionManifest
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow

object AuthManager {
    @Volatile private var api: AuthApi? = null
    @Volatile private var session: Session? = null
    @Volatile private var usageCache: UsageCacheEntry? = null

    private val _usage = MutableStateFlow<UsageSnapshot?>(null)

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
}
