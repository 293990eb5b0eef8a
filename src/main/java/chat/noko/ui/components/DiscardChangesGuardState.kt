/*
 * Tracks a discard-unsaved-changes flow as Compose state. requestExit either claims an exit, opens
 * the confirmation or blocks. beginDiscard marks cleanup as running, and finishDiscard records its
 * result; on success it closes the dialog and claims the exit, which releaseExitClaim clears after
 * leaving.
 */
package chat.noko.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
internal class DiscardChangesGuardState {
    var showConfirmation by mutableStateOf(false)
        private set

    var discarding by mutableStateOf(false)
        private set

    var cleanupFailed by mutableStateOf(false)
        private set

    /**
     * Plain field, not observed by Compose; while set, further exit requests and discards are
     * refused.
     */
    private var exitClaimed = false

    fun requestExit(dirty: Boolean, busy: Boolean): DiscardExitDecision {
        // While the dialog is open, every exit request is blocked.
        if (showConfirmation) return DiscardExitDecision.BLOCK
        return discardExitDecision(
            dirty = dirty,
            busy = busy,
            exitClaimed = exitClaimed,
            discarding = discarding,
        ).also { decision ->
            when (decision) {
                DiscardExitDecision.EXIT -> exitClaimed = true
                DiscardExitDecision.CONFIRM -> {
                    showConfirmation = true
                    cleanupFailed = false
                }
                DiscardExitDecision.BLOCK -> Unit
            }
        }
    }

    fun keepEditing() {
        // The dialog cannot be dismissed while cleanup runs.
        if (discarding) return
        showConfirmation = false
        cleanupFailed = false
    }

    fun beginDiscard(busy: Boolean): Boolean {
        // Cleanup may start only from an open dialog with nothing else in flight.
        if (busy || discarding || exitClaimed || !showConfirmation) return false
        discarding = true
        cleanupFailed = false
        return true
    }

    fun releaseExitClaim() {
        exitClaimed = false
        cleanupFailed = false
    }

    fun finishDiscard(success: Boolean): Boolean {
        // Stray or repeated calls return false, so onExit is not run twice.
        if (!discarding) return false
        discarding = false
        if (!success) {
            // The dialog stays open with the failure flag, allowing a retry.
            cleanupFailed = true
            return false
        }
        showConfirmation = false
        exitClaimed = true
        return true
    }
}
