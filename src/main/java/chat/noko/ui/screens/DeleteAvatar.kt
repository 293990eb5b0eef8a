package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.authErrorText

/**
 * Removes the avatar through AuthManager, holding avatarBusy true during the call and putting the
 * error text into avatarError, which each attempt clears first.
 */
internal suspend fun deleteAvatar(
    avatarBusy: MutableState<Boolean>,
    avatarError: MutableState<String?>,
) {
    avatarBusy.value = true
    avatarError.value = null
    try {
        AuthManager.deleteAvatar()
    } catch (t: Throwable) {
        avatarError.value = authErrorText(t)
    } finally {
        // Done in finally so the busy flag drops on both success and failure.
        avatarBusy.value = false
    }
}
