package chat.noko.core.auth

object AuthManager {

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
    suspend fun revokeSession(id: String) {
        val t = requireToken(); val api = requireApi()
        api.revokeSession(t, id)
    }

}
