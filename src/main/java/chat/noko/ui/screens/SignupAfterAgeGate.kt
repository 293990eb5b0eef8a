package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.AgeBracket
import chat.noko.core.SettingsManager
import chat.noko.core.auth.PasskeyCeremony
import chat.noko.ui.motion.ShakeController
import chat.noko.ui.platform.UrlOpener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Signup resume. Reached after the age gate completed: saves the collected
// bracket, then resumes the flow the age gate held back. Native runs the
// passkey signup, Browser starts the browser auth, and Bypass runs the
// bypass login.
private suspend fun signupAfterAgeGate(
    collectedBracket: MutableState<AgeBracket?>,
    ageGateResume: MutableState<AgeGateResume?>,
    usernameInput: MutableState<String>,
    scope: CoroutineScope,
    passkey: PasskeyCeremony,
    cancelledMsg: String,
    takenMsg: String,
    usernameShake: ShakeController,
    busy: MutableState<Boolean>,
    authError: MutableState<String?>,
    usernameError: MutableState<String?>,
    signupInitiated: MutableState<Boolean>,
    browserWaitCode: MutableState<String>,
    urlOpener: UrlOpener,
    declinedMsg: String,
    expiredMsg: String,
    browserJob: MutableState<Job?>,
) {
    // Both the bracket and the pending resume must be set, or the flow does nothing and the resume
    // stays pending.
    val bracket = collectedBracket.value ?: return
    val resume = ageGateResume.value ?: return
    // The resume is cleared before any flow starts, so a second call cannot start the same flow
    // twice.
    ageGateResume.value = null
    // The bracket is saved before branching, so all three flows run with it already saved.
    SettingsManager.setAgeBracket(bracket)
    when (resume) {
        // The username is trimmed before use, so surrounding spaces never reach the signup.
        AgeGateResume.Native -> runNativeSignup(
            scope, passkey, cancelledMsg, takenMsg, usernameShake,
            busy, authError, usernameError, signupInitiated, collectedBracket,
            usernameInput.value.trim(),
        )

        AgeGateResume.Browser -> startBrowserAuth(
            scope, browserWaitCode, urlOpener, declinedMsg, expiredMsg, takenMsg,
            usernameShake, authError, usernameError, collectedBracket, signupInitiated, browserJob,
            usernameInput.value.trim(),
        )

        // Bypass takes no username or bracket.
        AgeGateResume.Bypass -> runBypassLogin(scope, busy, authError, signupInitiated)
    }
}
