package chat.noko.ui.platform

/**
 * Presents the OS biometric/PIN prompt and reports the outcome. Obtain one via
 * [rememberBiometricAuthenticator]. Desktop has no biometric prompt, so this
 * always reports [BiometricResult.Unavailable].
 */
class BiometricAuthenticator {
    /**
     * Always false on desktop, whether or not device credentials are allowed.
     */
    fun isAvailable(allowDeviceCredential: Boolean = false): Boolean = false

    /**
     * The prompt texts are ignored here, and the result is always Unavailable.
     */
    suspend fun authenticate(
        title: String,
        subtitle: String,
        cancelLabel: String,
        deviceCredentialAllowed: Boolean = false,
    ): BiometricResult = BiometricResult.Unavailable
}
