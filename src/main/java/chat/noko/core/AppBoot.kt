package chat.noko.core

import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.platform.NokoConfig

/**
 * Initializes the secure settings store and authentication.
 */
suspend fun bootSecureInit() {
    // The secure settings store is initialized before authentication starts.
    SettingsManager.initSecure()
    AuthManager.init()
    // Debug and profiling builds only: sign in with the configured dev e-mail
    // while still signed out; a failure is only logged.
    if (NokoConfig.isDebug || NokoConfig.profiling) {
        // The dev login runs only when a dev e-mail is configured and nobody is signed in, so an
        // existing session is never replaced.
        if (NokoConfig.dbgDevLoginEmail.isNotBlank() && AuthManager.state.value is AuthState.SignedOut) {
            // runCatching keeps a failed dev login from aborting boot.
            runCatching { AuthManager.devLogin(NokoConfig.dbgDevLoginEmail) }
                .onFailure { println("Noko: dev-login failed: ${it.message}") }
        }
    }
}
