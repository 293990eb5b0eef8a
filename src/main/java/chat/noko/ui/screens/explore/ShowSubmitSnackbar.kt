/*
 * Shows one snackbar for a submission outcome: the success text always comes first, and a warning
 * line follows for each flagged failure.
 */
package chat.noko.ui.screens.explore

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSubmitSnackbar(
    snackbarHostState: SnackbarHostState,
    submitSuccessMsg: String,
    outcome: SubmitOutcome,
    submitLocalCopyFailedMsg: String,
    submitCleanupFailedMsg: String,
) {
    val messages =
        buildList {
            add(submitSuccessMsg)
            if (outcome.localCopyFailed) add(submitLocalCopyFailedMsg)
            if (outcome.cleanupFailed) add(submitCleanupFailedMsg)
        }
    // With both flags set, this shows three lines in one snackbar, and the call suspends until the
    // snackbar is dismissed.
    snackbarHostState.showSnackbar(messages.joinToString("\n"))
}
