package chat.noko.ui.screens

import chat.noko.core.auth.AuthManager

/**
 * Returns BYOK's state after a best-effort profile refresh: a failed refresh
 * is ignored and the current value of `AuthManager.hasByok()` is returned.
 */
suspend fun hasByokAfterRefresh(): Boolean {
    // A failed refresh is ignored, so a stale cached BYOK value is returned instead of an error.
    runCatching { AuthManager.refreshProfile() }
    return AuthManager.hasByok()
}
