package chat.noko.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import chat.noko.core.PinThrottle
import chat.noko.core.SettingsManager
import chat.noko.core.platform.PinLockState
import chat.noko.core.platform.PinLockStore
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.pin_error_wrong
import chat.noko.ui.theme.NokoTheme
import chat.noko.ui.theme.resolveDarkTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
fun NokoDesktopApp(appLanguage: String) {
    var inited by remember { mutableStateOf(false) }
    var initError by remember { mutableStateOf<String?>(null) }
    var onboardingComplete by remember { mutableStateOf<Boolean?>(null) }
    // Seed from the synchronous caches so the first composed frame already uses
    // the saved theme.
    val amoled by SettingsManager.amoledMode.collectAsState(SettingsManager.isAmoled())
    val themeMode by SettingsManager.themeMode.collectAsState(SettingsManager.currentThemeMode())
    // PIN-gate state.
    var pinUnlocked by remember { mutableStateOf(false) }
    var pinError by remember { mutableStateOf<String?>(null) }
    var pinErrorNonce by remember { mutableIntStateOf(0) }
    // Remembered, so one throttle instance, and any attempt state it holds, survives
    // recompositions of the gate.
    var pinThrottle by remember { mutableStateOf(PinThrottle()) }
    // Resolved here because stringResource is composable; the gate gets plain text, refreshed by
    // key(appLanguage).
    val pinWrongText = stringResource(Res.string.pin_error_wrong)

    LaunchedEffect(Unit) {
        try {
            withContext(Dispatchers.Default) { startupInit() }
            // Re-read the lock state; with no PIN configured there is nothing to
            // gate, so treat the session as unlocked.
            PinLockState.refresh()
            // pinUnlocked is set before inited, so the gate is already skipped when the spinner
            // gives way.
            if (!PinLockStore.isConfigured()) pinUnlocked = true
            inited = true
        } catch (e: Throwable) {
            // The message is capped at 200 characters; a null message appears as the text "null".
            initError = "${e::class.simpleName}: ${e.message?.take(200)}"
        }
    }

    // Re-lock the session whenever the lock signal ticks; drop(1) skips the
    // initial emission of the snapshot flow.
    LaunchedEffect(Unit) {
        snapshotFlow { LockSignal.ticks.value }.drop(1).collect {
            // Every tick clears any pending manual-lock request and the shown PIN error.
            chat.noko.core.PinManualLock.requestedManualLock = false
            pinError = null
            // The session drops back to the gate only if the store reports it locked; otherwise
            // the tick just clears state.
            if (PinLockState.locked.value) {
                pinUnlocked = false
            }
        }
    }

    // Once unlocked, load the persisted onboarding flag.
    LaunchedEffect(pinUnlocked) {
        // The null check makes the onboarding load run once; later re-locks and unlocks reuse the
        // loaded flag.
        if (pinUnlocked && onboardingComplete == null) {
            try {
                withContext(Dispatchers.Default) { onboardingInit() }
                // first() reads the stored value once; later changes to the setting are not
                // observed here.
                onboardingComplete = SettingsManager.onboardingComplete.first()
            } catch (e: Throwable) {
                initError = "${e::class.simpleName}: ${e.message?.take(200)}"
            }
        }
    }

    // `key(appLanguage)` re-evaluates every stringResource() inside the subtree
    // when the language changes. While the session is locked only the PIN gate
    // is rendered.
    key(appLanguage) {
        NokoTheme(themeMode.resolveDarkTheme(), amoledBlack = amoled) {
            when {
                // Checked first, so while locked the gate hides the init error and spinners; with
                // no PIN configured it still shows until startup init sets pinUnlocked.
                !pinUnlocked -> PinGate(
                    enrolled = PinLockState.locked.value && !PinLockState.hasToken,
                    error = pinError,
                    resetNonce = pinErrorNonce,
                    throttle = pinThrottle,
                    wrongMessage = pinWrongText,
                    desktop = true,
                    onWipeApp = { com.arkode.noko.shared.restart(platformResetToGenesis) },
                    onUnlocked = {
                        pinUnlocked = true
                        chat.noko.core.PinManualLock.requestedManualLock = false
                    },
                    onTokenSaved = { pinUnlocked = true },
                    onEvent = { pinError = it },
                )
                initError != null -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { Text(initError!!) }
                !inited -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
                // Shown after init while the onboarding flag is still loading or the PIN gate was
                // just passed.
                onboardingComplete == null -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
                else -> {
                    // Keyed on onboardingComplete, so the overlay flag is recomputed only when the
                    // loaded value changes, not on every recomposition.
                    var showOnboardingFlag by remember(onboardingComplete) {
                        mutableStateOf(onboardingComplete == false)
                    }

                    Box(modifier = Modifier.fillMaxSize()) {
                        App(
                            appEventRegistry = platformAppEventRegistry,
                            hostNotificationPolicy = DesktopHostNotificationPolicy,
                            onLockNow = {
                                chat.noko.core.PinManualLock.requestedManualLock = true
                                pinError = null
                                pinUnlocked = false
                            },
                            // Host notification when a remote stream goes live.
                            onStreamLive = { liveHosts ->
                                notifyStreamGoesLive(liveHosts, DesktopHostNotificationPolicy)
                            },
                            // Host notification for a mention, with sender and preview.
                            onMentioned = { actorId, senderName, snippet ->
                                notifyNewDm(actorId, senderName, snippet, DesktopHostNotificationPolicy)
                            },
                            typingSession = airEngine.typingSession,
                            onRemoteRead = { onRemoteRead(it) },
                            livekitEnvelopeFlow = airEngine.livekitEnvelopeFlow,
                            onLiveKitToken = { onLiveKitToken(it) },
                        )

                        // First-run onboarding, shown over the app until finished.
                        if (showOnboardingFlag) {
                            OnboardingFlagFullscreen(
                                desktopInstallCta = true,
                                onFinish = {
                                    showOnboardingFlag = false
                                    onboardingComplete = true
                                    CoroutineScope(Dispatchers.Default).launch {
                                        SettingsManager.setOnboardingComplete(true)
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Preview
@Composable
private fun NokoPreview() {
    NokoTheme(true) {
        LoginScreen(
            CurrentScreen.Main, "error", "Server URL (e.g., https://chat.example)",
            "", "Email", "",
            "", "", "", {}, {}, {}, {}, {}, {},
            null, false, {}
        )
    }
}
