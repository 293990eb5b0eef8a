package chat.noko.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.platform.PinLockState
import chat.noko.ui.components.NokoStartupScreen
import chat.noko.ui.components.UpdateAvailablePrompt
import chat.noko.ui.components.UpdateSunsetGate
import chat.noko.ui.screens.OnboardingScreen
import chat.noko.ui.screens.PinLockScreen
import chat.noko.ui.screens.PinScreenMode
import chat.noko.ui.screens.SuspendedScreen
import kotlinx.coroutines.launch

/**
 * Window content router: init error, startup screen, PIN lock,
 * onboarding and finally the auth-state dependent screens.
 */
@Composable
private fun desktopAppContent(
    pinWrong: String,
    initError: MutableState<String?>,
    inited: MutableState<Boolean>,
    pinUnlocked: MutableState<Boolean>,
    pinError: MutableState<String?>,
    pinErrorNonce: MutableIntState,
    pinThrottle: MutableState<PinThrottle>,
    onboardingComplete: MutableState<Boolean?>,
) {
    // Branch order is the priority: an init error beats everything, then startup, then the PIN
    // gate, so onboarding and account screens never compose while locked.
    when {
        initError.value != null -> Box(
            Modifier.fillMaxSize().padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Init failed:\n${initError.value}",
                color = MaterialTheme.colorScheme.error,
            )
        }
        !inited.value -> NokoStartupScreen()
        // PIN gate; stays up until an entered PIN unlocks the app.
        !pinUnlocked.value -> {
            // This scope lives only while the lock screen is composed; unlocking leaves this
            // branch and cancels any PIN work still running in it.
            val pinScope = rememberCoroutineScope()
            // The remaining lockout is read from nowMs() during composition, so it only changes
            // when this branch recomposes.
            PinLockScreen(
                mode = PinScreenMode.Unlock,
                pinLength = PinLockState.length,
                errorMessage = pinError.value,
                errorNonce = pinErrorNonce.intValue,
                lockoutRemainingMs = pinThrottle.value.remainingLockMs(nowMs()),
                onPinEntered = remember(pinScope, pinWrong) {
                    { entered: String ->
                        onPinEntered(
                            pinScope, pinWrong, pinThrottle, pinError,
                            pinUnlocked, pinErrorNonce, entered,
                        )
                    }
                },
                onForgotPin = remember(pinScope) {
                    { pinScope.launch { forgotPin(pinThrottle, pinError, pinUnlocked) } }
                },
            )
        }
        // Onboarding flag not known yet: keep showing the startup screen.
        onboardingComplete.value == null -> NokoStartupScreen()
        // First run: show onboarding; finishing it marks onboarding complete.
        onboardingComplete.value == false -> {
            // Unkeyed remember keeps one lambda instance across recompositions; setting the flag
            // moves the router to the final branch.
            val onDone: () -> Unit = remember {
                { onboardingComplete.value = true }
            }
            OnboardingScreen(onDone = onDone)
        }
        else -> {
            // When the sunset gate takes over, nothing else is rendered.
            if (!UpdateSunsetGate()) {
                // Non-blocking update suggestion, shown whatever the auth state.
                UpdateAvailablePrompt()
                // Auth state is collected only once the earlier gates have passed.
                val state by AuthManager.state.collectAsState()
                // Binding to s allows the smart cast needed to read s.reason, which the delegated
                // state property does not permit.
                when (val s = state) {
                    is AuthState.Suspended -> SuspendedScreen(
                        reason = s.reason,
                        onDismiss = remember {
                            { AuthManager.dismissSuspended() }
                        },
                    )
                    is AuthState.SignedOut -> OnboardingScreen(
                        onDone = {},
                        showSignIn = true,
                    )
                    else -> NokoTabShell()
                }
            }
        }
    }
}
