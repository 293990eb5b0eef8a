package chat.noko.core.auth

import chat.noko.core.AgeBracket
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.attestKeyChain
import kotlin.io.encoding.Base64

object AuthManager {

    @Volatile private var api: AuthApi? = null

    @Volatile private var session: Session? = null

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
        mutateUser { api!!.uploadAvatar(it, bytes, contentType) }
}
