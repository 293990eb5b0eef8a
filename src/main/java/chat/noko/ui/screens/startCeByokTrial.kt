package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.core.auth.AuthManager

/**
 * Start the BYOK trial. Any failure shows [trialUsedMsg] as the notice; the
 * busy flag is set for the duration of the call.
 */
suspend fun startCeByokTrial(
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    trialUsedMsg: String,
) {
    // The busy flag is set before the call so the UI is blocked while the trial request runs.
    ceBusy(busy, true)
    ceNotice(notice, null)
    // Every failure, whatever its cause, is reported with the same trial-used message.
    runCatching { AuthManager.startByokTrial() }
        .onFailure { ceNotice(notice, trialUsedMsg) }
    ceBusy(busy, false)
}
