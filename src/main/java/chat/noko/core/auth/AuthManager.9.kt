package chat.noko.core.auth

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object AuthManager {

    private val mutex = Mutex()
    @Volatile private var api: AuthApi? = null
    @Volatile private var session: Session? = null

    suspend fun devLogin(handle: String): AuthUser {
        val res = requireApi().devLogin(handle)
        return storeAuthResult(res)
    }

    /** Sets the optional display name and returns the updated user. */
    suspend fun setNickname(nickname: String): AuthUser = mutateUser { token ->
        requireApi().updateNickname(token, nickname)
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
}
