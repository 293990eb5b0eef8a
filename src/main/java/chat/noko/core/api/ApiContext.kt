package chat.noko.core.api

import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.platform.NokoConfig
import chat.noko.model.PROVIDER_BASE_URL

object ApiContext {

    /** Resolved target for one inference call. */
    data class Resolved(
        val bearer: String,
        val baseUrl: String,
        val viaServer: Boolean,
    )

    /**
     * Decide where a call goes, re-reading live state. Signed-in →
     * server inference proxy with a freshly-refreshed access token. Otherwise → the
     * caller's own [legacyApiKey] aimed at the standard host (the
     * dbgProviderUrl override is honored when set).
     *
     * With [ceDirect] and a non-blank key, the call goes directly to the provider
     * ([NokoConfig.localLlmBase] when set)
     * using the caller's own key.
     */
    suspend fun resolveFresh(legacyApiKey: String = "", ceDirect: Boolean = false): Resolved {
        // CE direct: use the caller's own key against OpenRouter
        if (ceDirect && legacyApiKey.isNotBlank()) {
            // Early return skips the auth state entirely, so a signed-in user's key wins over the
            // proxy here; a blank key falls through to the normal path.
            return Resolved(
                bearer = legacyApiKey,
                baseUrl = NokoConfig.localLlmBase.ifBlank { PROVIDER_BASE_URL },
                viaServer = false,
            )
        }

        val st = AuthManager.state.value
        return if (st is AuthState.SignedIn) {
            // A null refresh result falls back to the token already held in state, so the call
            // still goes out with a possibly stale token.
            val fresh = AuthManager.ensureFreshAccess() ?: st.accessToken
            Resolved(
                bearer = fresh,
                baseUrl = NokoConfig.apiServerBase.trimEnd('/') + "/v1/inference",
                viaServer = true,
            )
        } else {
            // The base set on this machine wins over the debug override. A blank override falls
            // back to the standard host; a non-blank one is used as given,
            // with no trailing-slash handling.
            val override = NokoConfig.localLlmBase.ifBlank { NokoConfig.dbgProviderUrl }
            Resolved(
                bearer = legacyApiKey,
                baseUrl = override.ifBlank { PROVIDER_BASE_URL },
                viaServer = false,
            )
        }
    }
}
