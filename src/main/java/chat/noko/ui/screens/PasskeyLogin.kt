package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.PasskeyCeremony
import chat.noko.core.auth.PasskeyResult
import chat.noko.core.auth.authErrorText

// Sign-in via passkey: fetch the login options, run the ceremony and
// finish the login on success. A cancel shows the cancelled message,
// a failure or error shows its text.
private suspend fun passkeyLogin(
    passkey: PasskeyCeremony,
    cancelledMsg: String,
    busy: MutableState<Boolean>,
    authError: MutableState<String?>,
    signupInitiated: MutableState<Boolean>,
) {
    busy.value = true
    authError.value = null
    // Login clears any earlier signup state, so a later error is not read as a signup failure.
    signupInitiated.value = false
    try {
        val optionsJson = AuthManager.passkeyLoginBegin()
        when (val res = passkey.get(optionsJson)) {
            is PasskeyResult.Success -> AuthManager.passkeyLoginFinish(res.payloadJson)
            is PasskeyResult.Cancelled -> authError.value = cancelledMsg
            is PasskeyResult.Failure -> authError.value = res.message
        }
    } catch (t: Throwable) {
        // Any throwable, including one from passkeyLoginFinish, ends up as error text instead of
        // leaving the screen.
        authError.value = t.authErrorText()
    }
    // Reached on every path, since the catch handles everything, so busy never stays set.
    busy.value = false
}
