/*
 * Turns biometric authentication off in settings, then runs the success callback.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager

suspend fun disableBiometricAndSucceed(onSuccess: () -> Unit) {
    SettingsManager.setBiometricAuth(false)
    onSuccess()
}
