/*
 * Locks the app behind a biometric or device-credential prompt and calls onSuccess once the user
 * passes it. On first composition it checks availability; if biometrics cannot be used it shows a
 * full-screen notice instead, whose Continue button runs disableBiometricAndSucceed. Otherwise an
 * effect keyed on a tap counter shows the system prompt. A success only counts if the caller's
 * generation predicate accepts the value captured before the prompt. A failure switches the hint
 * text to the retry message, and tapping anywhere on the screen raises the counter to prompt
 * again.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.app_name
import chat.noko.shared.resources.biometric_prompt_subtitle
import chat.noko.shared.resources.biometric_prompt_title
import chat.noko.shared.resources.biometric_tap_to_retry
import chat.noko.shared.resources.biometric_tap_to_unlock
import chat.noko.shared.resources.biometric_unavailable_desc
import chat.noko.shared.resources.biometric_unavailable_title
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.common_continue
import chat.noko.ui.components.NokoFullScreenMessage
import chat.noko.ui.platform.BiometricResult
import chat.noko.ui.platform.rememberBiometricAuthenticator
import chat.noko.ui.platform.rememberNokoHaptics
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * With the default generation lambdas every success is accepted, because the capture always
 * returns 0 and the predicate always returns true.
 */
@Composable
fun BiometricAuthScreen(
    onSuccess: () -> Unit,
    autoAuthenticate: Boolean = true,
    captureBackgroundGeneration: () -> Long = { 0L },
    successMatchesBackgroundGeneration: (Long) -> Boolean = { true }
) {
    val biometric = rememberBiometricAuthenticator()
    val scope = rememberCoroutineScope()

    val tapToUnlock = stringResource(Res.string.biometric_tap_to_unlock)
    val tapToRetry = stringResource(Res.string.biometric_tap_to_retry)
    var subtitle by remember { mutableStateOf(tapToUnlock) }
    // This counter exists only as an effect key. Bumping it cancels any running prompt coroutine
    // and starts a fresh one.
    var authTrigger by remember { mutableIntStateOf(0) }
    var biometricUnavailable by remember { mutableStateOf(false) }

    // The Unit key runs this check once per entry into composition. Setting the flag recomposes
    // into the unavailable branch below.
    LaunchedEffect(Unit) {
        if (!biometric.isAvailable(true)) biometricUnavailable = true
    }

    // The early return stops the prompt effect and tap handling from being composed. Any prompt
    // coroutine that is already running is cancelled when that effect leaves composition.
    if (biometricUnavailable) {
        BiometricUnavailableScreen(
            // Continuing turns the biometric lock off, so this page does not return on every unlock.
            onAcknowledge = { scope.launch { disableBiometricAndSucceed(onSuccess) } }
        )
        return
    }

    val promptTitle = stringResource(Res.string.biometric_prompt_title)
    val promptSubtitle = stringResource(Res.string.biometric_prompt_subtitle)
    val promptCancel = stringResource(Res.string.common_cancel)
    // When autoAuthenticate is false, no prompt is ever shown, and taps are ignored too.
    LaunchedEffect(authTrigger, autoAuthenticate) {
        if (!autoAuthenticate) return@LaunchedEffect
        // The generation is captured before authenticate suspends, so the predicate judges the
        // attempt against the state at its start. For example, if 5 is captured and the predicate
        // given 5 returns false, the success is dropped: the screen stays and the subtitle does
        // not change.
        val attemptGeneration = captureBackgroundGeneration()
        when (
            biometric.authenticate(
                title = promptTitle,
                subtitle = promptSubtitle,
                cancelLabel = promptCancel,
                deviceCredentialAllowed = true
            )
        ) {
            BiometricResult.Success -> if (successMatchesBackgroundGeneration(attemptGeneration)) onSuccess()
            // A failure never retries on its own; the user must tap to raise authTrigger.
            BiometricResult.Failed -> subtitle = tapToRetry
            // An Unavailable result at prompt time leads to the same notice as the startup check.
            BiometricResult.Unavailable -> biometricUnavailable = true
        }
    }

    val haptics = rememberNokoHaptics()
    Scaffold { padding ->
        val interactionSource = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .clickable(interactionSource = interactionSource, indication = null) {
                    if (autoAuthenticate) {
                        haptics.tap()
                        authTrigger += 1
                    }
                },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Rounded.Fingerprint,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                text = stringResource(Res.string.app_name),
                style = MaterialTheme.typography.headlineLarge,
                modifier = Modifier.padding(top = 16.dp)
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

@Composable
private fun BiometricUnavailableScreen(onAcknowledge: () -> Unit) {
    // The arguments are passed by position, so their order must match the parameter order of
    // NokoFullScreenMessage.
    NokoFullScreenMessage(
        Icons.Rounded.Warning,
        stringResource(Res.string.biometric_unavailable_title),
        stringResource(Res.string.biometric_unavailable_desc),
        stringResource(Res.string.common_continue),
        onAcknowledge
    )
}
