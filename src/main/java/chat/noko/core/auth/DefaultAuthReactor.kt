package chat.noko.core.auth

/** [AuthReactor] that forwards the four calls to the [AuthManager] singleton. */
internal object DefaultAuthReactor : AuthReactor {
    /**
     * Reads the current state snapshot, so this is true only while the manager is in SignedIn.
     */
    override fun isSignedIn(): Boolean = AuthManager.state.value is AuthState.SignedIn

    /**
     * Result comes straight from the manager.
     */
    override suspend fun refresh(): Boolean = AuthManager.refresh()
    override suspend fun markSuspended(reason: String?) = AuthManager.markSuspended(reason)
    override suspend fun signOut() = AuthManager.signOut()
}
