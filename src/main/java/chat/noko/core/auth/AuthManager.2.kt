package chat.noko.core.auth

import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.SecureStorage
import chat.noko.core.platform.rebuildSealKey
import chat.noko.model.nokoJson
import kotlin.io.encoding.Base64
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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

    @Volatile private var usageCache: UsageCacheEntry? = null

    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    private val _usage = MutableStateFlow<UsageSnapshot?>(null)
    val usage: StateFlow<UsageSnapshot?> = _usage.asStateFlow()

    suspend fun init() {
        baseUrl = NokoConfig.getApiServerBase()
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
}
