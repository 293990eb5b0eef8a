package chat.noko.ui.screens

import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.PasskeyInfo

/**
 * Deletes a registered passkey by id via [AuthManager.deletePasskey].
 */
internal suspend fun deletePasskeyAction(pk: PasskeyInfo) {
    // Suspends until AuthManager finishes deleting; any failure propagates to the caller.
    AuthManager.deletePasskey(pk.id)
}
