package chat.noko.core.auth

import chat.noko.core.SettingsManager
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.SecureStorage
import chat.noko.core.platform.rebuildSealKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

object AuthManager {

    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    private val _usage = MutableStateFlow<UsageSnapshot?>(null)

    @Volatile private var api: AuthApi? = null
    private val apiMutex = Mutex()
    @Volatile private var baseUrl: String = ""
    @Volatile private var session: Session? = null
    @Volatile private var usageCache: UsageCacheEntry? = null

    private val mutex = Mutex()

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
