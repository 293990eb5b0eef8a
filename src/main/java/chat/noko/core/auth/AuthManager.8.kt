package chat.noko.core.auth

import kotlin.time.Clock

// This file shows part 7 of 9 of the AuthManager object. This part covers device-link
// polling, approval and denial, the short-lived usage cache, avatar removal and passkey login.
// Members used here but declared in other parts:
//   private class UsageCacheEntry
//   private class Session
//   private suspend fun requireToken(): String
//   private suspend fun storeAuthResult(res: AuthResult): AuthUser
//   private suspend fun mutateUser(block: suspend (String) -> AuthUser): AuthUser
//   private suspend fun store(s: Session)
//   suspend fun requireApi(): AuthApi
//   private inline fun withAuth(...)

/**
 * Process-wide source of truth for "who is logged in."
 */
object AuthManager {

    /**
     * Volatile so a value written by one thread is seen by readers on other threads.
     */
    @kotlin.concurrent.Volatile
    private var api: AuthApi? = null

    @kotlin.concurrent.Volatile
    private var session: Session? = null

    /**
     * Short-lived cache of the last usage snapshot. [cachedUsage] serves it for 20 seconds
     * after it was fetched; [invalidateUsageCache] drops it.
     */
    @kotlin.concurrent.Volatile
    private var usageCache: UsageCacheEntry? = null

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
        withAuth { token, api -> api.deviceInfo(token, userCode) }

    suspend fun approveDeviceLink(userCode: String) {
        withAuth { token, api -> api.deviceApprove(token, userCode) }
    }

    suspend fun denyDeviceLink(userCode: String) {
        withAuth { token, api -> api.deviceDeny(token, userCode) }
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

}
