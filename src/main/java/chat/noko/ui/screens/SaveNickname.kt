/*
 * Saves a nickname within 30 seconds and reports the result through Compose state: success closes
 * editing, while a timeout or a thrown error puts text into nicknameError and leaves editing open.
 * The saving flag stays true for the attempt and is reset in finally.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthException
import chat.noko.core.auth.authErrorText
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_error_timeout
import chat.noko.ui.motion.ShakeController
import chat.noko.ui.platform.NokoHaptics
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.compose.resources.getString

internal suspend fun saveNickname(
    saving: MutableState<Boolean>,
    nick: String,
    nicknameError: MutableState<String?>,
    editing: MutableState<Boolean>,
    haptics: NokoHaptics,
    shake: ShakeController,
) {
    saving.value = true
    try {
        // Give up after 30 seconds and report a timeout instead of waiting on.
        val ok = withTimeoutOrNull(30_000) {
            awaitNicknameSaved(nick)
        }
        if (ok != null) {
            editing.value = false
        } else {
            nicknameError.value = getString(Res.string.account_error_timeout)
            haptics.reject()
        }
    } catch (e: AuthException) {
        nicknameError.value = authErrorText(e)
        if (e.httpStatus == 409) shake.reject()
    } catch (t: Throwable) {
        nicknameError.value = authErrorText(t)
    } finally {
        saving.value = false
    }
}
