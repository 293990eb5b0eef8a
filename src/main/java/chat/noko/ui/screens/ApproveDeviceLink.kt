/*
 * Approves a device link code through AuthManager and reports progress, failure text and success
 * through three Compose states.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.authErrorText

internal suspend fun approveDeviceLink(
    code: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    done: MutableState<Boolean>
) {
    busy.value = true
    error.value = null
    try {
        AuthManager.approveDeviceLink(code)
        done.value = true
    } catch (e: Throwable) {
        error.value = authErrorText(e)
    } finally {
        // Runs on success and on failure, so busy never stays set.
        busy.value = false
    }
}
