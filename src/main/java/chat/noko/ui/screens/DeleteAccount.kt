/*
 * Runs account deletion while driving Compose state: deleting stays true for the call, actionError
 * is cleared and then filled on failure, and showDelete is closed only when the call throws.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.authErrorText

internal suspend fun deleteAccount(
    deleting: MutableState<Boolean>,
    actionError: MutableState<String?>,
    showDelete: MutableState<Boolean>,
) {
    deleting.value = true
    actionError.value = null
    try {
        AuthManager.deleteAccount()
    } catch (t: Throwable) {
        actionError.value = authErrorText(t)
        showDelete.value = false
    } finally {
        deleting.value = false
    }
}
