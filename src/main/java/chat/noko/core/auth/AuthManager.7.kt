package chat.noko.core.auth

import chat.noko.core.AgeBracket
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Process-wide singleton. Calls that need a session fail through requireToken before contacting
 * the server; the device and bridge start calls need only a configured api.
 */
object AuthManager {
    // Guards session mutations.
    private val mutex = Mutex()

    /**
     * Volatile so a value assigned on one thread is seen by coroutines on others without taking
     * the mutex.
     */
    @Volatile
    private var api: AuthApi? = null

    suspend fun listPasskeys(): List<PasskeyInfo> {
        val token = requireToken()
        return requireApi().listPasskeys(token)
    }

    suspend fun deletePasskey(id: String) {
        val token = requireToken()
        requireApi().deletePasskey(token, id)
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
    suspend fun reportMessage(model: String, content: String, reason: String) {
        val apiRef = requireApi()
        val t = requireToken()
        apiRef.reportMessage(t, model, content, reason)
    }

    suspend fun deviceStart(): DeviceStartResult = requireApi().deviceStart()

    suspend fun bridgeLoginStart(): BridgeAuthStart = requireApi().bridgeLoginStart()

    suspend fun bridgeSignupStart(nickname: String, ageBracket: AgeBracket?): BridgeAuthStart =
        requireApi().bridgeSignupStart(nickname, ageBracket)

}
