package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Desktop ships no biometric prompt; the returned authenticator reports
 *  [BiometricAuthenticator.isAvailable] = false. */
@Composable
fun rememberBiometricAuthenticator(): BiometricAuthenticator = remember { BiometricAuthenticator() }
