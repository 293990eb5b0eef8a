package chat.noko.ui.screens

import chat.noko.core.auth.AuthManager

/**
 * Best-effort profile re-sync: any failure of `AuthManager.refreshProfile()`
 * is swallowed.
 */
suspend fun refreshProfileQuietly() {
    // Catching Throwable also swallows cancellation, so this call never throws.
    try {
        AuthManager.refreshProfile()
    } catch (_: Throwable) {
        // ignored
    }
}
