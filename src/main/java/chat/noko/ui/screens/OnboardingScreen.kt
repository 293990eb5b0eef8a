/*
 * Runs onboarding as three steps (Welcome, SignIn, AgeGate) held in remembered states. Each auth
 * path is a coroutine launched into the screen's scope, and it writes its progress back into those
 * states: busy, the wait code, the errors and the signup flag. Creating an account always passes
 * through the age gate first. The gate records a bracket, then signupAfterAgeGate resumes the
 * chosen signup flow. The sign-in buttons go straight to the passkey, browser or device flows. No
 * auth path calls onDone itself: one LaunchedEffect waits for the step to leave Welcome and for
 * the auth state to turn SignedIn, then runs the finish work and calls onDone.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.noko.core.AgeBracket
import chat.noko.core.AgeGate
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthException
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.auth.PasskeyCeremony
import chat.noko.core.auth.PasskeyResult
import chat.noko.core.auth.authErrorText
import chat.noko.core.platform.NokoConfig
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_continue
import chat.noko.shared.resources.device_link_denied
import chat.noko.shared.resources.onboarding_age_body
import chat.noko.shared.resources.onboarding_birthday_hint
import chat.noko.shared.resources.onboarding_birthday_invalid
import chat.noko.shared.resources.onboarding_birthday_label
import chat.noko.shared.resources.onboarding_age_title
import chat.noko.shared.resources.onboarding_browser_waiting
import chat.noko.shared.resources.onboarding_create_account
import chat.noko.shared.resources.onboarding_dev_login
import chat.noko.shared.resources.onboarding_device_waiting
import chat.noko.shared.resources.onboarding_error_cancelled
import chat.noko.shared.resources.onboarding_error_declined
import chat.noko.shared.resources.onboarding_error_expired
import chat.noko.shared.resources.onboarding_error_taken
import chat.noko.shared.resources.onboarding_get_started
import chat.noko.shared.resources.onboarding_sign_in_body
import chat.noko.shared.resources.onboarding_sign_in_browser
import chat.noko.shared.resources.onboarding_sign_in_device
import chat.noko.shared.resources.onboarding_sign_in_passkey
import chat.noko.shared.resources.onboarding_sign_in_title
import chat.noko.shared.resources.onboarding_under13_locked
import chat.noko.shared.resources.onboarding_username_hint
import chat.noko.shared.resources.onboarding_username_label
import chat.noko.shared.resources.onboarding_welcome_body
import chat.noko.shared.resources.onboarding_welcome_title
import chat.noko.ui.components.BirthdayField
import chat.noko.ui.motion.ShakeController
import chat.noko.ui.motion.rememberShakeController
import chat.noko.ui.platform.UrlOpener
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.rememberUrlOpener
import chat.noko.ui.util.DateMask
import chat.noko.ui.util.isValidNickname
import chat.noko.ui.util.sanitizeNicknameInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import org.jetbrains.compose.resources.stringResource

/**
 * AgeGate is entered only from SignIn, and a valid date always returns the screen to SignIn.
 */
private enum class OnboardingStep { Welcome, SignIn, AgeGate }

/**
 * First-run onboarding and the signed-out sign-in page. [showSignIn] skips the welcome page.
 * Once an account is signed in (and the welcome page is behind), onboarding is finished: a fresh
 * signup queues the tours and lands on Explore, onboarding is stored as complete, then [onDone].
 */
@Composable
fun OnboardingScreen(onDone: () -> Unit, showSignIn: Boolean = false) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val urlOpener = rememberUrlOpener()
    val usernameShake = rememberShakeController()
    // Desktop has no platform passkey authenticator, so the passkey paths are offered only where
    // one is supplied; the browser paths do the same jobs through the web page.
    val passkey: PasskeyCeremony? = null

    // showSignIn starts on SignIn, which already meets the first wait of the finish effect below.
    var step by remember { mutableStateOf(if (showSignIn) OnboardingStep.SignIn else OnboardingStep.Welcome) }
    val usernameInput = remember { mutableStateOf("") }
    // While set, the username field and every auth button are disabled through idle.
    val busy = remember { mutableStateOf(false) }
    val authError = remember { mutableStateOf<String?>(null) }
    val usernameError = remember { mutableStateOf<String?>(null) }
    // Tells the finish effect whether the SignedIn state came from a new account. Each flow sets
    // or clears it before it calls the server.
    val signupInitiated = remember { mutableStateOf(false) }
    // Non-empty means a browser or device wait is running. The flow's finally clears it on every
    // exit, which unlocks the inputs again.
    val browserWaitCode = remember { mutableStateOf("") }
    // Kept so that starting another browser flow, or finishing onboarding, can cancel the running
    // poll loop.
    val browserJob = remember { mutableStateOf<Job?>(null) }
    // True while the code shown is a device code, to be entered on another signed-in device.
    val deviceCodeShown = remember { mutableStateOf(false) }
    val collectedBracket = remember { mutableStateOf<AgeBracket?>(null) }
    // Records which flow the age gate should resume once a bracket is collected. Null means
    // nothing is pending.
    val ageGateResume = remember { mutableStateOf<AgeGateResume?>(null) }
    // The local flag shows the lock at once, before the stored lockout flow below has emitted. The
    // lock applies while either value is true.
    val under13LockedOut = remember { mutableStateOf(false) }
    val under13Stored by SettingsManager.under13Lockout.collectAsState(initial = false)
    val birthDigits = remember { mutableStateOf("") }
    val birthError = remember { mutableStateOf<String?>(null) }
    val birthShake = rememberShakeController()

    // These are resolved during composition because stringResource is composable. The suspend
    // helpers run outside composition, so they receive the texts as plain strings.
    val cancelledMsg = stringResource(Res.string.onboarding_error_cancelled)
    val takenMsg = stringResource(Res.string.onboarding_error_taken)
    val declinedMsg = stringResource(Res.string.onboarding_error_declined)
    val expiredMsg = stringResource(Res.string.onboarding_error_expired)
    val deviceDeniedMsg = stringResource(Res.string.device_link_denied)
    val birthInvalidMsg = stringResource(Res.string.onboarding_birthday_invalid)

    // Collected straight from the auth state (not through recomposition), so the finish runs
    // before the router swaps this screen out; NonCancellable lets it complete after that.
    LaunchedEffect(Unit) {
        // Waits until the user has left the welcome page, so an already signed-in state can't
        // finish onboarding while the welcome page is still showing.
        snapshotFlow { step }.first { it != OnboardingStep.Welcome }
        // The screen finishes only when this state turns SignedIn; an approved poll or a finished
        // passkey call alone does not end it.
        AuthManager.state.first { it is AuthState.SignedIn }
        // Stops a browser or device poll that is still running once sign-in has happened by
        // another path.
        browserJob.value?.cancel()
        withContext(NonCancellable) {
            // The current signup flag, the bracket state and the lockout state are passed in. The
            // finish work runs under NonCancellable together with storing completion.
            onboardingFinishEffect(signupInitiated.value, collectedBracket, under13LockedOut)
            SettingsManager.setOnboardingComplete()
        }
        onDone()
    }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the controls at 420 dp on wide windows; on narrow ones they fill the width.
            val columnWidth = Modifier.widthIn(max = 420.dp).fillMaxWidth()
            when (step) {
                OnboardingStep.Welcome -> {
                    Text(
                        stringResource(Res.string.onboarding_welcome_title),
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        stringResource(Res.string.onboarding_welcome_body),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                    // Leaving Welcome also satisfies the first wait in the finish effect.
                    Button(onClick = { haptics.tap(); step = OnboardingStep.SignIn }, modifier = columnWidth) {
                        Text(stringResource(Res.string.onboarding_get_started))
                    }
                }
                OnboardingStep.SignIn -> {
                    Text(
                        stringResource(Res.string.onboarding_sign_in_title),
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        stringResource(Res.string.onboarding_sign_in_body),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                    val waiting = browserWaitCode.value.isNotEmpty()
                    // Every input is disabled while a passkey or bypass call runs, or while a wait
                    // code is showing.
                    val idle = !busy.value && !waiting
                    // When locked out, the username field and the create-account button are
                    // replaced by the notice, while the sign-in buttons stay available.
                    if (under13Stored || under13LockedOut.value) {
                        Text(
                            stringResource(Res.string.onboarding_under13_locked),
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center,
                        )
                    } else {
                        // Each edit is sanitized before it is stored and clears the taken or
                        // invalid error. Create account is enabled only while the trimmed input
                        // passes isValidNickname.
                        OutlinedTextField(
                            value = usernameInput.value,
                            onValueChange = {
                                usernameInput.value = sanitizeNicknameInput(it)
                                usernameError.value = null
                            },
                            label = { Text(stringResource(Res.string.onboarding_username_label)) },
                            supportingText = {
                                Text(usernameError.value ?: stringResource(Res.string.onboarding_username_hint))
                            },
                            isError = usernameError.value != null,
                            singleLine = true,
                            enabled = idle,
                            modifier = columnWidth.then(usernameShake.offsetModifier),
                        )
                        // Creating an account asks for the age bracket first; the chosen flow
                        // resumes from the age gate.
                        Button(
                            onClick = {
                                haptics.tap()
                                ageGateResume.value = if (passkey != null) AgeGateResume.Native else AgeGateResume.Browser
                                step = OnboardingStep.AgeGate
                            },
                            enabled = idle && isValidNickname(usernameInput.value.trim()),
                            modifier = columnWidth,
                        ) { Text(stringResource(Res.string.onboarding_create_account)) }
                    }
                    if (passkey != null) {
                        // The passkey sign-in button is offered only when a passkey ceremony is
                        // available.
                        OutlinedButton(
                            onClick = { scope.launch { passkeyLogin(passkey, cancelledMsg, busy, authError, signupInitiated) } },
                            enabled = idle,
                            modifier = columnWidth,
                        ) { Text(stringResource(Res.string.onboarding_sign_in_passkey)) }
                    }
                    // An empty username makes startBrowserAuth run a login rather than a signup.
                    // deviceCodeShown false selects the browser waiting text.
                    OutlinedButton(
                        onClick = {
                            haptics.tap()
                            deviceCodeShown.value = false
                            startBrowserAuth(
                                scope, browserWaitCode, urlOpener, declinedMsg, expiredMsg, takenMsg,
                                usernameShake, authError, usernameError, collectedBracket, signupInitiated, browserJob,
                                "",
                            )
                        },
                        enabled = idle,
                        modifier = columnWidth,
                    ) { Text(stringResource(Res.string.onboarding_sign_in_browser)) }
                    // Device sign-in passes the device-denied text as the declined message, so a
                    // denial on the other device reads as such.
                    OutlinedButton(
                        onClick = {
                            haptics.tap()
                            deviceCodeShown.value = true
                            startBrowserAuth(
                                scope, browserWaitCode, urlOpener, deviceDeniedMsg, expiredMsg, takenMsg,
                                usernameShake, authError, usernameError, collectedBracket, signupInitiated, browserJob,
                                "", device = true,
                            )
                        },
                        enabled = idle,
                        modifier = columnWidth,
                    ) { Text(stringResource(Res.string.onboarding_sign_in_device)) }
                    // Shown only in debug builds with a developer email configured. It still goes
                    // through the age gate, which resumes as Bypass.
                    if (NokoConfig.isDebug && NokoConfig.dbgDevLoginEmail.isNotBlank()) {
                        TextButton(
                            onClick = {
                                ageGateResume.value = AgeGateResume.Bypass
                                step = OnboardingStep.AgeGate
                            },
                            enabled = idle,
                        ) { Text(stringResource(Res.string.onboarding_dev_login)) }
                    }
                    // The waiting text wording depends on deviceCodeShown, and the text is filled
                    // with the code to enter or match.
                    if (waiting) {
                        Text(
                            stringResource(
                                if (deviceCodeShown.value) Res.string.onboarding_device_waiting else Res.string.onboarding_browser_waiting,
                                browserWaitCode.value,
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // A flow-level error is shown under the buttons; a taken username goes to the
                    // field's supporting text instead.
                    authError.value?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                    }
                }
                OnboardingStep.AgeGate -> {
                    Text(
                        stringResource(Res.string.onboarding_age_title),
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        stringResource(Res.string.onboarding_age_body),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                    // Any edit clears the birthday error, so the message only stays on screen for
                    // the date that was refused.
                    BirthdayField(
                        value = birthDigits.value,
                        onValueChange = {
                            birthDigits.value = it
                            birthError.value = null
                        },
                        label = stringResource(Res.string.onboarding_birthday_label),
                        hint = stringResource(Res.string.onboarding_birthday_hint),
                        error = birthError.value,
                        shake = birthShake,
                        modifier = columnWidth,
                    )
                    // Continue is enabled only once the full DateMask.DIGITS digits are entered,
                    // so dateOrNull always receives a complete date.
                    Button(
                        onClick = {
                            haptics.tap()
                            // The bracket is derived from the date of birth; an impossible or
                            // future date is refused on the field.
                            val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
                            val birth = AgeGate.dateOrNull(birthDigits.value, today)
                            if (birth == null) {
                                // The step stays on AgeGate and the digits are kept, so the user
                                // can correct the date.
                                birthError.value = birthInvalidMsg
                                birthShake.reject()
                                return@Button
                            }
                            val bracket = AgeGate.bracketFor(birth, today)
                            birthDigits.value = ""
                            step = OnboardingStep.SignIn
                            if (bracket == AgeBracket.Under13) {
                                // Under 13 can't sign up: the lockout is stored and the
                                // pending signup is dropped.
                                ageGateResume.value = null
                                // The local flag hides the signup controls right away; the stored
                                // lockout is written in the background.
                                under13LockedOut.value = true
                                scope.launch { SettingsManager.setUnder13Lockout(true) }
                            } else {
                                // Set before signupAfterAgeGate runs, because that function
                                // returns early without a bracket.
                                collectedBracket.value = bracket
                                // Launched in the screen scope; signupAfterAgeGate saves the
                                // bracket before it starts the resumed flow.
                                scope.launch {
                                    signupAfterAgeGate(
                                        collectedBracket, ageGateResume, usernameInput, scope, passkey,
                                        cancelledMsg, takenMsg, usernameShake, busy, authError, usernameError,
                                        signupInitiated, browserWaitCode, urlOpener, declinedMsg, expiredMsg,
                                        browserJob,
                                    )
                                }
                            }
                        },
                        enabled = birthDigits.value.length == DateMask.DIGITS,
                        modifier = columnWidth,
                    ) { Text(stringResource(Res.string.common_continue)) }
                }
            }
        }
    }
}

// Sign-in via passkey: fetch the login options, run the ceremony and
// finish the login on success. A cancel shows the cancelled message,
// a failure or error shows its text.
private suspend fun passkeyLogin(
    passkey: PasskeyCeremony,
    cancelledMsg: String,
    busy: MutableState<Boolean>,
    authError: MutableState<String?>,
    signupInitiated: MutableState<Boolean>,
) {
    // Setting busy turns idle false, which disables the sign-in buttons for the duration of the
    // ceremony.
    busy.value = true
    authError.value = null
    // Login clears any earlier signup state, so a later error is not read as a signup failure.
    signupInitiated.value = false
    try {
        val optionsJson = AuthManager.passkeyLoginBegin()
        // The login options come from the server, and the ceremony's payload is sent back to
        // finish the login. A cancel or failure sets only the error text.
        when (val res = passkey.get(optionsJson)) {
            is PasskeyResult.Success -> AuthManager.passkeyLoginFinish(res.payloadJson)
            is PasskeyResult.Cancelled -> authError.value = cancelledMsg
            is PasskeyResult.Failure -> authError.value = res.message
        }
    } catch (t: Throwable) {
        // Any throwable, including one from passkeyLoginFinish, ends up as error text instead of
        // leaving the screen.
        authError.value = t.authErrorText()
    }
    // Reached on every path, since the catch handles everything, so busy never stays set.
    busy.value = false
}

// Signup resume. Reached after the age gate completed: saves the collected
// bracket, then resumes the flow the age gate held back. Native runs the
// passkey signup, Browser starts the browser auth, and Bypass runs the
// bypass login.
private suspend fun signupAfterAgeGate(
    collectedBracket: MutableState<AgeBracket?>,
    ageGateResume: MutableState<AgeGateResume?>,
    usernameInput: MutableState<String>,
    scope: CoroutineScope,
    passkey: PasskeyCeremony?,
    cancelledMsg: String,
    takenMsg: String,
    usernameShake: ShakeController,
    busy: MutableState<Boolean>,
    authError: MutableState<String?>,
    usernameError: MutableState<String?>,
    signupInitiated: MutableState<Boolean>,
    browserWaitCode: MutableState<String>,
    urlOpener: UrlOpener,
    declinedMsg: String,
    expiredMsg: String,
    browserJob: MutableState<Job?>,
) {
    // Both the bracket and the pending resume must be set, or the flow does nothing and the resume
    // stays pending.
    val bracket = collectedBracket.value ?: return
    // If either value is missing, the function returns before clearing the resume and before
    // saving anything.
    val resume = ageGateResume.value ?: return
    // The resume is cleared before any flow starts, so a second call cannot start the same flow
    // twice.
    ageGateResume.value = null
    // The bracket is saved before branching, so all three flows run with it already saved.
    SettingsManager.setAgeBracket(bracket)
    // Native starts only when a passkey ceremony exists; without one this branch starts no flow.
    when (resume) {
        // The username is trimmed before use, so surrounding spaces never reach the signup.
        AgeGateResume.Native -> if (passkey != null) runNativeSignup(
            scope, passkey, cancelledMsg, takenMsg, usernameShake,
            busy, authError, usernameError, signupInitiated, collectedBracket,
            usernameInput.value.trim(),
        )

        AgeGateResume.Browser -> startBrowserAuth(
            scope, browserWaitCode, urlOpener, declinedMsg, expiredMsg, takenMsg,
            usernameShake, authError, usernameError, collectedBracket, signupInitiated, browserJob,
            usernameInput.value.trim(),
        )

        // Bypass takes no username or bracket.
        AgeGateResume.Bypass -> runBypassLogin(scope, busy, authError, signupInitiated)
    }
}

// Passkey signup: begin with the username and bracket, create the passkey, then finish (which
// stores the session). A cancel or failure abandons the signup; a taken username shakes the field.
private fun runNativeSignup(
    scope: CoroutineScope,
    passkey: PasskeyCeremony,
    cancelledMsg: String,
    takenMsg: String,
    usernameShake: ShakeController,
    busy: MutableState<Boolean>,
    authError: MutableState<String?>,
    usernameError: MutableState<String?>,
    signupInitiated: MutableState<Boolean>,
    collectedBracket: MutableState<AgeBracket?>,
    username: String,
) {
    // The ceremony runs in its own coroutine, so signupAfterAgeGate returns as soon as the launch
    // is made.
    scope.launch {
        busy.value = true
        authError.value = null
        usernameError.value = null
        // Set before the server call, so a SignedIn reached through passkeySignupFinish is read as
        // a fresh signup.
        signupInitiated.value = true
        try {
            val begin = AuthManager.passkeySignupBegin(username, collectedBracket.value)
            // Attestation is sent after begin and before the ceremony, using the same signupId and
            // challenge.
            AuthManager.passkeySignupAttest(begin.signupId, begin.challenge)
            when (val res = passkey.create(begin.options.toString())) {
                is PasskeyResult.Success -> AuthManager.passkeySignupFinish(begin.signupId, res.payloadJson)
                is PasskeyResult.Cancelled -> {
                    // A failing cancel call is ignored, so the cancelled message still shows.
                    runCatching { AuthManager.passkeySignupCancel(begin.signupId) }
                    signupInitiated.value = false
                    authError.value = cancelledMsg
                }
                is PasskeyResult.Failure -> {
                    runCatching { AuthManager.passkeySignupCancel(begin.signupId) }
                    signupInitiated.value = false
                    authError.value = res.message
                }
            }
        } catch (e: AuthException) {
            signupInitiated.value = false
            // A 409 from begin means the username is taken. The error goes on the field, and the
            // field shakes instead of showing a general error.
            if (e.httpStatus == 409) {
                usernameError.value = takenMsg
                usernameShake.reject()
            } else {
                authError.value = e.authErrorText()
            }
        } catch (t: Throwable) {
            signupInitiated.value = false
            authError.value = t.authErrorText()
        } finally {
            // busy is cleared on every exit, success included.
            busy.value = false
        }
    }
}

// Browser sign-in, or sign-up when a username is given: start the bridge, open its page, show the
// code and poll until the page approves, declines or expires. With [device], a device code is
// started instead and only shown, for another signed-in device to approve or deny. A new start
// replaces a running one.
private fun startBrowserAuth(
    scope: CoroutineScope,
    browserWaitCode: MutableState<String>,
    urlOpener: UrlOpener,
    declinedMsg: String,
    expiredMsg: String,
    takenMsg: String,
    usernameShake: ShakeController,
    authError: MutableState<String?>,
    usernameError: MutableState<String?>,
    collectedBracket: MutableState<AgeBracket?>,
    signupInitiated: MutableState<Boolean>,
    browserJob: MutableState<Job?>,
    username: String,
    device: Boolean = false,
) {
    // Cancelling the earlier job first means only one poll loop writes the wait code and errors at
    // a time.
    browserJob.value?.cancel()
    browserJob.value = scope.launch {
        authError.value = null
        usernameError.value = null
        // A non-empty username makes this a signup, and it also sets the signup flag the finish
        // effect reads.
        val signup = username.isNotEmpty()
        signupInitiated.value = signup
        try {
            // The device start takes priority over the signup or login start whenever device is
            // true, whatever the username.
            val start = if (device) {
                AuthManager.deviceStart()
            } else if (signup) {
                AuthManager.bridgeSignupStart(username, collectedBracket.value)
            } else {
                AuthManager.bridgeLoginStart()
            }
            // A non-empty code makes waiting true on the sign-in page, which disables the inputs
            // and shows the code.
            browserWaitCode.value = start.user_code
            // A device code is only shown, never opened, because it is entered on another
            // signed-in device.
            if (!device) urlOpener.open(start.url)
            // For example, expires_in 600 gives a deadline 600000 ms from now; at an interval of 5
            // that allows about 120 polls.
            val deadline = System.currentTimeMillis() + start.expires_in * 1000L
            var interval = start.interval
            while (true) {
                // The loop sleeps before each poll, so the first check comes one interval after
                // the start.
                delay(interval * 1000L)
                val res = AuthManager.devicePoll(start.device_code)
                // Each reply sets the wait before the next poll, so the server can slow the
                // polling down.
                interval = res.interval
                // approved just ends the loop; completion arrives through the auth state. pending
                // keeps polling until the deadline passes. Any status the code doesn't know is
                // shown as expired.
                when (res.status) {
                    "approved" -> break
                    "denied" -> { authError.value = declinedMsg; break }
                    "taken" -> {
                        usernameError.value = takenMsg
                        usernameShake.reject()
                        break
                    }
                    "pending" -> if (System.currentTimeMillis() > deadline) { authError.value = expiredMsg; break }
                    else -> { authError.value = expiredMsg; break }
                }
            }
        } catch (e: AuthException) {
            // A 409 from a start call means the username is taken; it is shown on the field
            // together with a shake.
            if (e.httpStatus == 409) {
                usernameError.value = takenMsg
                usernameShake.reject()
            } else {
                authError.value = e.authErrorText()
            }
        } catch (t: Throwable) {
            authError.value = t.authErrorText()
        } finally {
            // On every exit, cancellation included, the code is cleared so the inputs unlock and
            // the waiting text disappears.
            browserWaitCode.value = ""
        }
    }
}

// Debug builds: sign in as the configured developer account, without a passkey or browser.
private fun runBypassLogin(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    authError: MutableState<String?>,
    signupInitiated: MutableState<Boolean>,
) {
    // Clearing the signup flag means the finish effect treats this account as an existing one, not
    // a fresh signup.
    scope.launch {
        busy.value = true
        authError.value = null
        signupInitiated.value = false
        try {
            AuthManager.devLogin(NokoConfig.dbgDevLoginEmail)
        } catch (t: Throwable) {
            authError.value = t.authErrorText()
        } finally {
            busy.value = false
        }
    }
}
