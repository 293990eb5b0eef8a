/*
 * Reports a message for the current model with the trimmed reason; on success it clears the target
 * and confirms by haptics, and on failure it stores the error text.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.authErrorText
import chat.noko.ui.platform.NokoHaptics

internal suspend fun submitReport(
    reportedContent: String,
    haptics: NokoHaptics,
    modelId: State<String>,
    reportReason: MutableState<String>,
    reportTarget: MutableState<String?>,
    reportError: MutableState<String?>,
    reportSending: MutableState<Boolean>
) {
    try {
        AuthManager.reportMessage(
            modelId = modelId.value,
            reportedContent = reportedContent,
            reason = reportReason.value.trim()
        )
        // Reached only after the request returns, so a failed report keeps its target.
        reportTarget.value = null
        haptics.confirm()
    } catch (e: Throwable) {
        reportError.value = e.authErrorText()
    } finally {
        // The sending flag is cleared here but never set in this function, so callers must set it
        // first.
        reportSending.value = false
    }
}
