/*
 * Sends a card report with the trimmed sheet text and shows the outcome in a snackbar.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState
import chat.noko.core.api.ExploreApi
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.authErrorText

/** Send a report with the sheet text, then close the sheet. */
internal suspend fun reportCard(
    snackbarHostState: androidx.compose.material3.SnackbarHostState,
    errSignin: String,
    api: ExploreApi,
    cardId: String,
    reportSentMsg: String,
    reportText: MutableState<String>,
    reportSending: MutableState<Boolean>,
    reportOpen: MutableState<Boolean>,
) {
    try {
        val token = AuthManager.ensureFreshAccess()
        // With a null token nothing is sent, and the sign-in error shows instead.
        if (token == null) {
            snackbarHostState.showSnackbar(errSignin)
        } else {
            api.report(token, cardId, reportText.value.trim())
            // Cleared only after a successful send, so a failed send keeps the draft.
            reportText.value = ""
            snackbarHostState.showSnackbar(reportSentMsg)
        }
    } catch (t: Throwable) {
        snackbarHostState.showSnackbar(authErrorText(t))
    } finally {
        // Reset on every path, so the sheet closes even after an error.
        reportSending.value = false
        reportOpen.value = false
    }
}
