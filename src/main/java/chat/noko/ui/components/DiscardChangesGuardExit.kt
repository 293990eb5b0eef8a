package chat.noko.ui.components

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun discardChangesGuardExit(
    state: DiscardChangesGuardState,
    onExit: () -> Unit,
    onDiscard: suspend () -> Boolean,
) {
    // Cleanup must finish even if the caller's scope is cancelled; any failure counts as unsuccessful.
    val success = withContext(NonCancellable) {
        try {
            onDiscard()
        } catch (_: Throwable) {
            false
        }
    }
    // Only a successful discard exits; on failure the confirmation stays open with cleanupFailed
    // set.
    if (state.finishDiscard(success)) {
        onExit()
        // The exit claim is dropped after onExit so a later requestExit can be decided again.
        state.releaseExitClaim()
    }
}
