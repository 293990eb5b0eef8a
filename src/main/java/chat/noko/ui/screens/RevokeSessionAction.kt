package chat.noko.ui.screens

import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.SessionInfo

/**
 * Revokes a session by id via [AuthManager.revokeSession].
 */
internal suspend fun revokeSessionAction(s: SessionInfo) {
    // Suspends until revocation completes; failures propagate to the caller.
    AuthManager.revokeSession(sessionId = s.id)
}
