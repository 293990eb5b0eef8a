package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.core.AgeBracket
import chat.noko.core.SettingsManager

/**
 * Completes onboarding. A fresh signup queues the tours and clears the stored age bracket and
 * under-13 lockout; otherwise all pending tours are cleared.
 */
internal suspend fun onboardingFinishEffect(
    armed: Boolean,
    collectedBracket: MutableState<AgeBracket?>,
    under13LockedOut: MutableState<Boolean>,
) {
    if (armed) {
        OnboardingHandoff.noteFreshSignup()
        SettingsManager.setToursPending()
        // The bracket is cleared here so it isn't left in settings after signup, and the lockout
        // is reset so a completed signup is not blocked.
        SettingsManager.setAgeBracket(null)
        SettingsManager.setUnder13Lockout(false)
    } else {
        OnboardingHandoff.consumeExploreLanding()
        SettingsManager.clearAllToursPending()
        return
    }

    // The local state resets only on the armed path; the else branch returns before reaching it,
    // leaving the UI state untouched.
    collectedBracket.value = null
    under13LockedOut.value = false
}
