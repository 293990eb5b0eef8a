package chat.noko.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import chat.noko.core.PinThrottle
import chat.noko.core.ThemeMode
import chat.noko.core.auth.AuthState
import chat.noko.model.PersonaEntry
import chat.noko.ui.ChatAction
import chat.noko.ui.screens.SettingsDeepLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The command-line arguments are discarded; startup goes through the no-argument main.
 */
fun main(args: Array<String>) = main()

/**
 * Each read goes through State.value, so a read inside composition subscribes the caller to
 * recomposition when the value changes.
 */
private inline fun readAuthState(authState: State<AuthState?>): AuthState? = authState.value

private inline fun readInited(inited: MutableState<Boolean>): Boolean = inited.value

private inline fun writeInited(inited: MutableState<Boolean>, value: Boolean) { inited.value = value }

private inline fun readInitError(initError: MutableState<String?>): String? = initError.value

private inline fun writeInitError(initError: MutableState<String?>, value: String?) { initError.value = value }

/**
 * The value is a nullable Boolean, so null stays separate from false, and a plain check for true
 * treats both alike.
 */
private inline fun readOnboardingComplete(onboardingComplete: MutableState<Boolean?>): Boolean? = onboardingComplete.value

private inline fun writeOnboardingComplete(onboardingComplete: MutableState<Boolean?>, value: Boolean?) { onboardingComplete.value = value }

private inline fun readAmoled(amoled: State<Boolean>): Boolean = amoled.value

private inline fun readThemeMode(themeMode: State<ThemeMode?>): ThemeMode? = themeMode.value

private inline fun readPinUnlocked(pinUnlocked: MutableState<Boolean>): Boolean = pinUnlocked.value

@PublishedApi internal inline fun writePinUnlocked(pinUnlocked: MutableState<Boolean>, value: Boolean) { pinUnlocked.value = value }

private inline fun readPinError(pinError: MutableState<String?>): String? = pinError.value

@PublishedApi internal inline fun writePinError(pinError: MutableState<String?>, value: String?) { pinError.value = value }

/**
 * intValue reads the primitive Int without boxing.
 */
@PublishedApi internal inline fun readPinErrorNonce(pinErrorNonce: MutableIntState): Int = pinErrorNonce.intValue

@PublishedApi internal inline fun writePinErrorNonce(pinErrorNonce: MutableIntState, value: Int) { pinErrorNonce.intValue = value }

@PublishedApi internal inline fun readPinThrottle(pinThrottle: MutableState<PinThrottle?>): PinThrottle? = pinThrottle.value

@PublishedApi internal inline fun writePinThrottle(pinThrottle: MutableState<PinThrottle?>, value: PinThrottle?) { pinThrottle.value = value }

/**
 * This returns the raw Float of the Dp and drops the unit, so 16.dp becomes 16f. Callers must not
 * treat the result as pixels.
 */
private inline fun readMascotGutter(mascotGutter: State<Dp>): Float = mascotGutter.value.value

private inline fun readHomeListWidth(homeListWidth: State<Dp>): Float = homeListWidth.value.value

@PublishedApi internal inline fun readSelectedTab(selectedTab: MutableIntState): Int = selectedTab.intValue

@PublishedApi internal inline fun writeSelectedTab(selectedTab: MutableIntState, value: Int) { selectedTab.intValue = value }

private inline fun readChatAction(chatAction: MutableState<ChatAction?>): ChatAction? = chatAction.value

private inline fun writeChatAction(chatAction: MutableState<ChatAction?>, value: ChatAction?) { chatAction.value = value }

private inline fun readExploreCardAction(exploreCardAction: MutableState<String?>): String? = exploreCardAction.value

private inline fun writeExploreCardAction(exploreCardAction: MutableState<String?>, value: String?) { exploreCardAction.value = value }

private inline fun readHomeRefreshKey(homeRefreshKey: MutableIntState): Int = homeRefreshKey.intValue

private inline fun writeHomeRefreshKey(homeRefreshKey: MutableIntState, value: Int) { homeRefreshKey.intValue = value }

@PublishedApi internal inline fun readZenMode(zenMode: MutableState<Boolean>): Boolean = zenMode.value

@PublishedApi internal inline fun writeZenMode(zenMode: MutableState<Boolean>, value: Boolean) { zenMode.value = value }

private inline fun readSettingsDeepLink(settingsDeepLink: MutableState<SettingsDeepLink?>): SettingsDeepLink? = settingsDeepLink.value

private inline fun writeSettingsDeepLink(settingsDeepLink: MutableState<SettingsDeepLink?>, value: SettingsDeepLink?) { settingsDeepLink.value = value }

private inline fun readRailNewChat(railNewChat: MutableState<Boolean?>): Boolean? = railNewChat.value

private inline fun writeRailNewChat(railNewChat: MutableState<Boolean?>, value: Boolean?) { railNewChat.value = value }

private inline fun readAllEntries(allEntries: State<List<PersonaEntry>>): List<PersonaEntry> = allEntries.value

private inline fun onPinEntered(
    pinScope: CoroutineScope,
    pinWrong: String,
    pinThrottle: MutableState<PinThrottle?>,
    pinError: MutableState<String?>,
    pinUnlocked: MutableState<Boolean>,
    pinErrorNonce: MutableIntState,
    pin: String,
) {
    // Because this is inline, launch runs in the caller's scope. It returns once the coroutine is
    // started, and each entered PIN starts its own coroutine.
    pinScope.launch(block = PinEntryCoroutine(pin, pinWrong, pinThrottle, pinError, pinUnlocked, pinErrorNonce))
}
