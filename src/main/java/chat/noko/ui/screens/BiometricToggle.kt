package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.ui.platform.BiometricAuthenticator
import chat.noko.ui.platform.BiometricResult
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.toggle

internal suspend fun biometricToggle(
    value: Boolean, enableTitle: String, disableTitle: String,
    biometric: BiometricAuthenticator, subtitle: String, cancel: String,
    haptics: NokoHaptics,
) {
    // Flipping the auth gate requires a successful biometric/device-credential challenge.
    // A failed or unavailable challenge leaves the gate unchanged.
    val titleText = if (value) enableTitle else disableTitle
    // Gate, setting and vault binding change only on Success, and in that order.
    when (biometric.authenticate(titleText, subtitle, cancel)) {
        BiometricResult.Success -> {
            haptics.toggle(value)
            SettingsManager.setBiometricAuth(value)
            // Re-bind the vault key to the new auth-gate state.
            AuthManager.applyBiometricBinding(value)
        }
        // Unavailable returns silently, without reject haptics, leaving every setting untouched.
        BiometricResult.Failed -> haptics.reject()
        BiometricResult.Unavailable -> {}
    }
}
