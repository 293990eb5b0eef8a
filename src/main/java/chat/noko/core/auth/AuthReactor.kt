package chat.noko.core.auth

/**
 * The seam [reactToAuthFailure] drives; [DefaultAuthReactor] is the default
 * implementation.
 */
interface AuthReactor {
    /**
     * False means refresh was refused, and the caller then signs out; throwing may keep the
     * session.
     */
    suspend fun refresh(): Boolean
    suspend fun signOut()
    fun isSignedIn(): Boolean

    /** Record an account suspension. */
    suspend fun markSuspended(reason: String?)
}
