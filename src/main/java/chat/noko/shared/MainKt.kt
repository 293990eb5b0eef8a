/*
 * Chooses what the desktop window shows: an init failure message, a startup screen, a PIN gate,
 * onboarding, an update sunset gate, and finally a screen picked by the signed-in state. All
 * app-level state lives in Compose state holders that the caller creates and passes in.
 * Composables read these holders, and the open helpers write them. Each open helper stores a
 * pending chat or Explore-card request, then changes the selected tab index, so the target tab
 * finds the request waiting. The remaining helpers lay out the navigation rail and place pane 3
 * when it is parked.
 */
package chat.noko.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.WideNavigationRailItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import chat.noko.core.PinThrottle
import chat.noko.core.ThemeMode
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.platform.PinLockState
import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry
import chat.noko.ui.ChatAction
import chat.noko.ui.components.NokoStartupScreen
import chat.noko.ui.components.PaneFocusRelease
import chat.noko.ui.components.UpdateAvailablePrompt
import chat.noko.ui.components.UpdateSunsetGate
import chat.noko.ui.motion.NokoPaneMotion
import chat.noko.ui.screens.OnboardingScreen
import chat.noko.ui.screens.PinLockScreen
import chat.noko.ui.screens.PinScreenMode
import chat.noko.ui.screens.SettingsDeepLink
import chat.noko.ui.screens.SettingsNavHost
import chat.noko.ui.screens.SuspendedScreen
import chat.noko.ui.screens.explore.ExploreTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ignores the command-line arguments and delegates to the parameterless main.
 */
fun main(args: Array<String>) = main()

/**
 * Thin inline accessors that only get or set the holder's value, so call sites read and write
 * these holders in one uniform way.
 */
private inline fun readAuthState(authState: State<AuthState?>): AuthState? = authState.value

private inline fun readInited(inited: MutableState<Boolean>): Boolean = inited.value

private inline fun writeInited(inited: MutableState<Boolean>, value: Boolean) { inited.value = value }

private inline fun readInitError(initError: MutableState<String?>): String? = initError.value

private inline fun writeInitError(initError: MutableState<String?>, value: String?) { initError.value = value }

private inline fun readOnboardingComplete(onboardingComplete: MutableState<Boolean?>): Boolean? = onboardingComplete.value

private inline fun writeOnboardingComplete(onboardingComplete: MutableState<Boolean?>, value: Boolean?) { onboardingComplete.value = value }

private inline fun readAmoled(amoled: State<Boolean>): Boolean = amoled.value

private inline fun readThemeMode(themeMode: State<ThemeMode?>): ThemeMode? = themeMode.value

private inline fun readPinUnlocked(pinUnlocked: MutableState<Boolean>): Boolean = pinUnlocked.value

@PublishedApi internal inline fun writePinUnlocked(pinUnlocked: MutableState<Boolean>, value: Boolean) { pinUnlocked.value = value }

private inline fun readPinError(pinError: MutableState<String?>): String? = pinError.value

@PublishedApi internal inline fun writePinError(pinError: MutableState<String?>, value: String?) { pinError.value = value }

/**
 * The Int holders go through intValue, the primitive accessor of MutableIntState, so the index or
 * counter is never boxed.
 */
@PublishedApi internal inline fun readPinErrorNonce(pinErrorNonce: MutableIntState): Int = pinErrorNonce.intValue

@PublishedApi internal inline fun writePinErrorNonce(pinErrorNonce: MutableIntState, value: Int) { pinErrorNonce.intValue = value }

@PublishedApi internal inline fun readPinThrottle(pinThrottle: MutableState<PinThrottle?>): PinThrottle? = pinThrottle.value

@PublishedApi internal inline fun writePinThrottle(pinThrottle: MutableState<PinThrottle?>, value: PinThrottle?) { pinThrottle.value = value }

/**
 * Unwraps the Dp to its raw number, so a gutter of 16.dp is read as 16f and the unit is lost.
 */
private inline fun readMascotGutter(mascotGutter: State<Dp>): Float = mascotGutter.value.value

private inline fun readHomeListWidth(homeListWidth: State<Dp>): Float = homeListWidth.value.value

@PublishedApi internal inline fun readSelectedTab(selectedTab: MutableIntState): Int = selectedTab.intValue

@PublishedApi internal inline fun writeSelectedTab(selectedTab: MutableIntState, value: Int) { selectedTab.intValue = value }

internal inline fun readChatAction(chatAction: MutableState<ChatAction?>): ChatAction? = chatAction.value

internal inline fun writeChatAction(chatAction: MutableState<ChatAction?>, value: ChatAction?) { chatAction.value = value }

private inline fun readExploreCardAction(exploreCardAction: MutableState<String?>): String? = exploreCardAction.value

internal inline fun writeExploreCardAction(exploreCardAction: MutableState<String?>, value: String?) { exploreCardAction.value = value }

private inline fun readHomeRefreshKey(homeRefreshKey: MutableIntState): Int = homeRefreshKey.intValue

private inline fun writeHomeRefreshKey(homeRefreshKey: MutableIntState, value: Int) { homeRefreshKey.intValue = value }

@PublishedApi internal inline fun readZenMode(zenMode: MutableState<Boolean>): Boolean = zenMode.value

@PublishedApi internal inline fun writeZenMode(zenMode: MutableState<Boolean>, value: Boolean) { zenMode.value = value }

private inline fun readSettingsDeepLink(settingsDeepLink: MutableState<SettingsDeepLink?>): SettingsDeepLink? = settingsDeepLink.value

private inline fun writeSettingsDeepLink(settingsDeepLink: MutableState<SettingsDeepLink?>, value: SettingsDeepLink?) { settingsDeepLink.value = value }

private inline fun readRailNewChat(railNewChat: MutableState<Boolean?>): Boolean? = railNewChat.value

private inline fun writeRailNewChat(railNewChat: MutableState<Boolean?>, value: Boolean?) { railNewChat.value = value }

private inline fun readAllEntries(allEntries: State<List<PersonaEntry>>): List<PersonaEntry> = allEntries.value

internal inline fun onPinEntered(
    pinScope: CoroutineScope,
    pinWrong: String,
    pinThrottle: MutableState<PinThrottle>,
    pinError: MutableState<String?>,
    pinUnlocked: MutableState<Boolean>,
    pinErrorNonce: MutableIntState,
    pin: String,
) {
    // Each entered PIN launches its own coroutine in the given scope, and the suspending attempt
    // gets every holder it may update.
    pinScope.launch { attemptPinUnlock(pin, pinWrong, pinThrottle, pinError, pinUnlocked, pinErrorNonce) }
}

/**
 * Window content router: init error, startup screen, PIN lock,
 * onboarding and finally the auth-state dependent screens.
 */
@Composable
internal fun desktopAppContent(
    pinWrong: String,
    initError: MutableState<String?>,
    inited: MutableState<Boolean>,
    pinUnlocked: MutableState<Boolean>,
    pinError: MutableState<String?>,
    pinErrorNonce: MutableIntState,
    pinThrottle: MutableState<PinThrottle>,
    onboardingComplete: MutableState<Boolean?>,
) {
    // Holds the tab shell's saved state while the PIN gate has taken its place.
    val shellStates = rememberSaveableStateHolder()
    // Branches are tried top to bottom and the first match wins. An init error outranks
    // everything, and the onboarding flag is not consulted until startup has finished and the PIN
    // gate is unlocked.
    when {
        // Shown whenever initError is non-null, even if init later sets inited.
        initError.value != null -> Box(
            Modifier.fillMaxSize().padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The error message is printed on the line after the fixed prefix.
            Text(
                "Init failed:\n${initError.value}",
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Covers the time between launch and inited turning true.
        !inited.value -> NokoStartupScreen()
        // PIN gate; stays up until an entered PIN unlocks the app.
        !pinUnlocked.value -> {
            // This scope belongs to the PIN branch, so coroutines launched from it are cancelled
            // once the gate leaves composition.
            val pinScope = rememberCoroutineScope()
            // The lock countdown is computed from the throttle at the current time on each
            // recomposition. attemptsLeft stays null until failedAttempts is above 0, so a
            // throttle with 0 failures shows no counter. onPin is remembered with pinScope and
            // pinWrong as keys, so the callback keeps the same identity until one of them changes.
            PinLockScreen(
                mode = PinScreenMode.Unlock,
                length = PinLockState.length,
                error = pinError.value,
                errorNonce = pinErrorNonce.intValue,
                lockedRemainingMs = pinThrottle.value.remainingLockMs(nowMs()),
                attemptsLeft = pinThrottle.value.takeIf { it.failedAttempts > 0 }?.attemptsLeft(),
                onPin = remember(pinScope, pinWrong) {
                    { entered: String ->
                        onPinEntered(
                            pinScope, pinWrong, pinThrottle, pinError,
                            pinUnlocked, pinErrorNonce, entered,
                        )
                    }
                },
                onForgot = remember(pinScope) {
                    { pinScope.launch { resetPin(pinThrottle, pinError, pinUnlocked) } }
                },
            )
        }
        // Onboarding flag not known yet: keep showing the startup screen.
        onboardingComplete.value == null -> NokoStartupScreen()
        // First run: show onboarding; finishing it marks onboarding complete.
        onboardingComplete.value == false -> {
            // Remembered without keys, so the same callback is kept across recompositions. Setting
            // the flag to true makes the next recomposition fall through to the else branch.
            val onDone: () -> Unit = remember {
                { onboardingComplete.value = true }
            }
            // This callback is the only way out of first-run onboarding in this router.
            OnboardingScreen(onDone = onDone)
        }
        else -> {
            // When the sunset gate takes over, nothing else is rendered.
            if (!UpdateSunsetGate()) {
                // Non-blocking update suggestion, shown whatever the auth state.
                UpdateAvailablePrompt()
                // Collects AuthManager.state while this branch is composed, and each new value
                // recomposes the when below.
                val state by AuthManager.state.collectAsState()
                // Suspended and SignedOut get their own screens. Every other state, SignedIn
                // included, reaches the tab shell.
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
                    // Keyed by the account, so the shell's saved state comes back after a lock
                    // but never under another account.
                    else -> shellStates.SaveableStateProvider((s as? AuthState.SignedIn)?.user?.id.orEmpty()) {
                        NokoTabShell()
                    }
                }
            }
        }
    }
}

/**
 * characterId is passed through unchanged, null included. The chat action is written before tab 1
 * is selected, so the switch finds the request already stored.
 */
internal fun openNewChat(
    characterId: String?,
    chatAction: MutableState<ChatAction?>,
    selectedTab: MutableIntState,
) {
    writeChatAction(
        chatAction = chatAction,
        value = ChatAction.NewChat(isSecret = false, characterId = characterId),
    )
    writeSelectedTab(selectedTab = selectedTab, value = 1)
}

/**
 * Writes the action first and the tab index second, in the same order as openNewChat.
 */
internal fun openSecretChat(
    characterId: String?,
    chatAction: MutableState<ChatAction?>,
    selectedTab: MutableIntState,
) {
    // Same as the entry above except the new chat is secret.
    writeChatAction(
        chatAction = chatAction,
        value = ChatAction.NewChat(isSecret = true, characterId = characterId),
    )
    writeSelectedTab(selectedTab = selectedTab, value = 1)
}

/**
 * A group chat is given only castIds, so characterId keeps whatever default NewChat declares.
 */
internal fun openGroupChat(
    castIds: List<String>,
    chatAction: MutableState<ChatAction?>,
    selectedTab: MutableIntState,
) {
    writeChatAction(
        chatAction = chatAction,
        value = ChatAction.NewChat(isSecret = false, castIds = castIds),
    )
    writeSelectedTab(selectedTab = selectedTab, value = 1)
}

/**
 * Reopens an existing session from its metadata instead of creating one, again targeting tab 1.
 */
internal fun openRecentChat(
    meta: ChatSessionMeta,
    chatAction: MutableState<ChatAction?>,
    selectedTab: MutableIntState,
) {
    writeChatAction(chatAction = chatAction, value = ChatAction.OpenRecent(meta))
    writeSelectedTab(selectedTab = selectedTab, value = 1)
}

/**
 * Stores the card id for the Explore tab and selects tab 2. exploreTabContent hands the id on as
 * pendingCardId until it is consumed.
 */
internal fun openExploreCard(
    cardId: String,
    exploreCardAction: MutableState<String?>,
    selectedTab: MutableIntState,
) {
    writeExploreCardAction(exploreCardAction = exploreCardAction, value = cardId)
    writeSelectedTab(selectedTab = selectedTab, value = 2)
}

@Composable
internal fun NokoTabShellRailItems(
    chatSplit: Boolean,
    railExpanded: Boolean,
    selectedTab: MutableIntState,
    selectTab: (Int) -> Unit,
    tabs: List<Triple<Int, ImageVector, String>>,
) {
    // Captures the shared rail parameters once, so each call below only supplies the tab entry.
    val railItem: @Composable (Triple<Int, ImageVector, String>) -> Unit = { entry ->
        NokoTabShellRailItem(
            chatSplit = chatSplit,
            railExpanded = railExpanded,
            selectedTab = selectedTab,
            selectTab = selectTab,
            entry = entry,
        )
    }
    Column(modifier = Modifier.fillMaxSize()) {
        // Every tab but the last stacks at the top. The weighted spacer pushes the last tab to the
        // bottom, above a 12dp margin. tabs must not be empty, because last() throws on an empty
        // list. A single tab ends up alone at the bottom.
        tabs.dropLast(1).forEach { railItem(it) }
        Spacer(Modifier.weight(1f))
        railItem(tabs.last())
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
private fun NokoTabShellRailItem(
    chatSplit: Boolean,
    railExpanded: Boolean,
    selectedTab: MutableIntState,
    selectTab: (Int) -> Unit,
    entry: Triple<Int, ImageVector, String>,
) {
    // Each Triple holds the tab index, the icon and the label, in that order.
    val (tab, icon, label) = entry
    // Tab 0 is also highlighted whenever chatSplit is true. For example, with selectedTab at 1 and
    // chatSplit true, both tab 0 and tab 1 show as selected.
    val selected = selectedTab.intValue == tab || (tab == 0 && chatSplit)
    // Keyed on the tab index, so each item keeps a stable click lambda across recompositions.
    val onClick = remember(tab) { { selectTab(tab) } }
    val iconContent: @Composable () -> Unit = { NokoTabShellRailIcon(icon, label) }
    val modifier = Modifier.padding(vertical = 6.dp)
    val labelContent: @Composable () -> Unit = { NokoTabShellRailLabel(label) }
    WideNavigationRailItem(
        selected = selected,
        onClick = onClick,
        icon = iconContent,
        modifier = modifier,
        label = labelContent,
        railExpanded = railExpanded,
    )
}

@Composable
private fun NokoTabShellRailIcon(icon: ImageVector, label: String) {
    // The label doubles as the icon's content description, so screen readers announce the same
    // text the rail shows.
    Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(28.dp))
}

@Composable
private fun NokoTabShellRailLabel(label: String) {
    Text(text = label)
}

/**
 * Starting a chat from a character page stores a new-chat action and jumps to the Chat tab;
 * exploreCardAction is cleared once handled so the same request does not replay.
 */
@Composable
internal fun exploreTabContent(
    selectedTab: MutableIntState,
    chatAction: MutableState<ChatAction?>,
    exploreCardAction: MutableState<String?>,
) {
    PaneFocusRelease()
    // Starting a chat here stores the same kind of NewChat action as openNewChat, but sets the tab
    // index directly.
    ExploreTab(
        onStartChat = { characterId ->
            writeChatAction(chatAction, ChatAction.NewChat(isSecret = false, characterId = characterId))
            selectedTab.intValue = 1
        },
        pendingCardId = exploreCardAction.value,
        onPendingCardConsumed = { exploreCardAction.value = null },
    )
}

// Shifts pane 3 a full screen width to the side while it is parked.
internal fun Density.paneOffset(
    paneMotion: NokoPaneMotion,
    screenWidthPx: Int,
    selectedTab: MutableIntState,
): IntOffset = IntOffset(
    x = if (paneMotion.paneParked(3, selectedTab.intValue)) screenWidthPx else 0,
    y = 0,
)

/**
 * Uses pane index 3, the same index paneOffset checks, so the graphics and the offset act on one
 * pane.
 */
internal fun GraphicsLayerScope.paneGraphics(paneMotion: NokoPaneMotion) {
    paneMotion.applyTo(this, 3)
}

/**
 * The deep link is nulled after it is consumed so it opens only once; opening Explore switches to
 * tab 2.
 */
@Composable
internal fun settingsContent(
    selectedTab: MutableIntState,
    settingsDeepLink: MutableState<SettingsDeepLink?>,
) {
    PaneFocusRelease()
    // Opening Explore from settings only changes the tab and stores no pending card, so Explore
    // opens without a card request.
    SettingsNavHost(
        deepLink = settingsDeepLink.value,
        onDeepLinkConsumed = { settingsDeepLink.value = null },
        onOpenExplore = { selectedTab.intValue = 2 },
    )
}
