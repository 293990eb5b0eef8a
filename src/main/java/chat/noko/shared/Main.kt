/*
 * Builds the desktop app's root. NokoDesktopApp runs startup initialisation, a PIN gate and a
 * secure boot step, then hands its state holders to desktopAppSurface. NokoTabShell lays out a
 * four-tab shell of home, chat, explore and settings, and the tab bodies switch tabs by writing to
 * shared holders such as the selected tab, a settings deep link and a pending chat action. Order
 * matters: basic settings load first, then the lock state is refreshed, and only once the session
 * is unlocked do the secure boot and the onboarding flag load. Wide windows get a navigation rail
 * and, on the chat tab, a list-and-chat split; otherwise full-size panes are stacked and moved by
 * offset and graphics layer from one shared pane motion.
 */
package chat.noko.shared

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.WideNavigationRail
import androidx.compose.material3.WideNavigationRailDefaults
import androidx.compose.material3.WideNavigationRailValue
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.material3.rememberWideNavigationRailState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.window.core.layout.WindowWidthSizeClass
import chat.noko.core.PinThrottle
import chat.noko.core.SettingsManager
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.PinLockState
import chat.noko.core.platform.PinLockStore
import chat.noko.model.ChatSessionMeta
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.home_new_chat
import chat.noko.shared.resources.noko_mark
import chat.noko.shared.resources.pin_error_wrong
import chat.noko.ui.ChatAction
import chat.noko.ui.components.LocalNokoDesktopShell
import chat.noko.ui.components.LocalPaneVisible
import chat.noko.ui.components.NokoTabBar
import chat.noko.ui.components.nokoTabs
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.NokoPaneMotion
import chat.noko.ui.motion.motionFadeIn
import chat.noko.ui.motion.motionFadeOut
import chat.noko.ui.motion.paneResizeSpec
import chat.noko.ui.motion.rememberNokoPaneMotion
import chat.noko.ui.screens.ChatScreen
import chat.noko.ui.screens.HomeScreen
import chat.noko.ui.screens.NewChatFab
import chat.noko.ui.screens.OnboardingHandoff
import chat.noko.ui.screens.SettingsDeepLink
import chat.noko.ui.theme.NokoTheme
import chat.noko.ui.theme.nokoSubtleDividerColor
import chat.noko.ui.theme.resolveDarkTheme
import java.util.Locale
import kotlin.time.Clock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

// Locale of the system, captured once when the file is loaded
private val systemDefaultLocale: Locale = Locale.getDefault()

/**
 * Starts the desktop application with the app's window and tray content.
 */
fun main() = application(content = ComposableSingletonsMainKt.appContent)

/**
 * Keeps the whole startup state machine in remembered holders and passes them down instead of
 * reading globals. The three effects sit outside key(appLanguage), so changing the language
 * rebuilds only the themed subtree and never reruns init, the lock watcher or the boot step.
 */
@Composable
fun NokoDesktopApp(appLanguage: String) {
    // Stays false until the first effect has finished every step; if any step throws, it stays
    // false and initError is set instead.
    val inited = remember { mutableStateOf(false) }
    val initError = remember { mutableStateOf<String?>(null) }
    // Null means not loaded yet. The unlock effect runs the boot step only while this is null, so
    // a successful load runs it once, while a failed load leaves it null and the boot is retried
    // on the next unlock change.
    val onboardingComplete = remember { mutableStateOf<Boolean?>(null) }
    // Seed from the synchronous caches so the first composed frame already uses
    // the saved theme.
    val amoled by SettingsManager.amoledMode.collectAsState(SettingsManager.isAmoled())
    // Only dynamicColor has no synchronous cache, so it starts as false until its flow emits.
    val themeMode by SettingsManager.themeMode.collectAsState(SettingsManager.currentThemeMode())
    val dynamicColor by SettingsManager.dynamicColor.collectAsState(false)
    // PIN-gate state.
    val pinUnlocked = remember { mutableStateOf(false) }
    // Holds the message the gate shows; PinLockWatcher also receives this holder.
    val pinError = remember { mutableStateOf<String?>(null) }
    // Counter, not a flag, so it can change even when the same error text is set again.
    val pinErrorNonce = remember { mutableIntStateOf(0) }
    val pinThrottle = remember { mutableStateOf(PinThrottle()) }
    // Resolved here because stringResource is composable; the surface receives it as plain text
    // for use outside composition.
    val pinWrongText = stringResource(Res.string.pin_error_wrong)

    // Keyed on Unit, so it runs once while NokoDesktopApp stays in composition.
    LaunchedEffect(Unit) {
        try {
            // Runs off the UI thread; the lock refresh and the isConfigured check then run back on
            // the effect's own context.
            withContext(Dispatchers.Default) { initBasicSettings() }
            // Re-read the lock state; with no PIN configured there is nothing to
            // gate, so treat the session as unlocked.
            PinLockState.refresh()
            // Setting this to true restarts the unlock effect below, which starts the secure boot.
            if (!PinLockStore.isConfigured()) pinUnlocked.value = true
            inited.value = true
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, such as when the app leaves composition, is not
            // reported as an init failure.
            throw e
        } catch (e: Throwable) {
            // Example: a 500-character message is cut to its first 200 characters, and a null
            // message renders as the text "null" after the class name.
            initError.value = "${e::class.simpleName}: ${e.message?.take(200)}"
        }
    }

    // Re-lock the session whenever the lock signal ticks; drop(1) skips the
    // initial emission of the snapshot flow.
    LaunchedEffect(Unit) {
        // snapshotFlow emits only when the read value changes, so each later change of ticks.value
        // reaches the watcher once, together with the two holders it updates.
        snapshotFlow { LockSignal.ticks.value }.drop(1).collect(PinLockWatcher(pinError, pinUnlocked))
    }

    // Once unlocked, run the secure boot and load the persisted onboarding flag.
    LaunchedEffect(pinUnlocked.value) {
        // Both conditions are needed: relocking flips pinUnlocked and restarts this effect, but a
        // loaded onboarding flag stops the boot from running again.
        if (pinUnlocked.value && onboardingComplete.value == null) {
            try {
                // The boot must finish before the flag is read; first() suspends until the
                // settings flow emits once.
                withContext(Dispatchers.Default) { secureBootStep() }
                onboardingComplete.value = SettingsManager.onboardingComplete.first()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Same format as the init error, so the surface reports both the same way.
                initError.value = "${e::class.simpleName}: ${e.message?.take(200)}"
            }
        }
    }

    // `key(appLanguage)` re-evaluates every stringResource() inside the subtree
    // when the language changes. While the session is locked only the PIN gate
    // is rendered.
    key(appLanguage) {
        // themeMode is mapped to a dark or light flag here; amoled and dynamicColor pass through
        // unchanged.
        NokoTheme(resolveDarkTheme(themeMode), dynamicColor = dynamicColor, amoled = amoled) {
            desktopAppSurface(
                pinWrongText, initError, inited, pinUnlocked, pinError, pinErrorNonce, pinThrottle,
                onboardingComplete,
            )
        }
    }
}

/**
 * Brings the stored window back to the user and returns silently when no window is held.
 */
fun focusMainWindow() {
    val window = chat.noko.ui.platform.DesktopWindowHolder.window ?: return
    if (window is java.awt.Frame) {
        // Only the ICONIFIED bit is cleared, so the other state bits survive. Example:
        // MAXIMIZED_BOTH | ICONIFIED, which is 6 | 1 = 7, becomes 6, and the window restores
        // maximized.
        window.extendedState = window.extendedState and java.awt.Frame.ICONIFIED.inv()
    }
    // Made visible before toFront and requestFocus so that both act on a shown window.
    window.isVisible = true
    window.toFront()
    window.requestFocus()
}

/**
 * Wall-clock epoch milliseconds, not a monotonic time: the value moves back if the system clock is
 * set back.
 */
fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()

// "system" restores the locale that was active at startup.
fun applyDesktopLocale(tag: String) {
    // Changes the JVM-wide default, so every later Locale.getDefault() call sees it.
    // forLanguageTag does not throw on a bad tag; for example "de-AT" gives German for Austria.
    Locale.setDefault(if (tag == "system") systemDefaultLocale else Locale.forLanguageTag(tag))
}

/**
 * Fills the window with the theme's background colour, so the content behind every screen,
 * including the PIN gate, matches the theme.
 */
@Composable
private fun desktopAppSurface(
    pinWrong: String,
    initError: MutableState<String?>,
    inited: MutableState<Boolean>,
    pinUnlocked: MutableState<Boolean>,
    pinError: MutableState<String?>,
    pinErrorNonce: MutableIntState,
    pinThrottle: MutableState<PinThrottle>,
    onboardingComplete: MutableState<Boolean?>,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        desktopAppContent(
            pinWrong = pinWrong,
            initError = initError,
            inited = inited,
            pinUnlocked = pinUnlocked,
            pinError = pinError,
            pinErrorNonce = pinErrorNonce,
            pinThrottle = pinThrottle,
            onboardingComplete = onboardingComplete,
        )
    }
}

@Composable
private fun desktopAppRecompose(appLanguage: String) {
    NokoDesktopApp(appLanguage)
}
// Selecting the home tab also bumps its refresh key.
private fun onTabSelected(
    homeRefreshKey: MutableIntState,
    selectedTab: MutableIntState,
    tab: Int,
) {
    // The key grows on every selection of tab 0, re-selection included. Example: key 3, tapping
    // Home gives 4, which HomeScreen receives as its refreshKey.
    if (tab == 0) homeRefreshKey.intValue = homeRefreshKey.intValue + 1
    selectedTab.intValue = tab
}
// The home tab stays highlighted while the chat split view is shown.
private fun isTabSelected(
    chatSplit: Boolean,
    selectedTab: MutableIntState,
    tab: Int,
): Boolean = (selectedTab.value == tab || (tab == 0 && chatSplit))
@Composable
private fun NokoTabShellBottomBar(
    isWideLayout: Boolean,
    chatSplit: Boolean,
    selectTab: (Int) -> Unit,
    zenMode: MutableState<Boolean>,
    selectedTab: MutableIntState,
) {
    // The bottom bar exists only on narrow layouts outside zen mode; wide layouts use the rail
    // instead.
    if (!(zenMode.value) && !isWideLayout) {
        // The predicate is remembered per chatSplit value and reads selectedTab when called, so a
        // tab change needs no new lambda.
        NokoTabBar(
            isSelected = remember(chatSplit) {
                { it: Int ->
                    (isTabSelected(chatSplit, selectedTab, it))
                }
            },
            onSelect = selectTab,
        )
    }
}

/**
 * Draws the rail header: the brand row and the new-chat button. Its width follows railExpanded,
 * which the caller derives from the rail's target state.
 */
@Composable
private fun NokoTabShellRail(
    railExpanded: Boolean,
    canStartChat: Boolean,
    selectTab: (Int) -> Unit,
    railNewChat: MutableState<Boolean?>,
) {
    // Mascot column width: 96dp collapsed / 48dp expanded, animated with the
    // pane resize spec.
    val mascotGutter by
        animateDpAsState(
            targetValue = if (railExpanded) 48.dp else 96.dp,
            animationSpec = paneResizeSpec(LocalNokoMotion.current),
        )
    Column {
        // Brand row: the mark, and when expanded the titleMedium name with
        // the version below it.
        Row(
            modifier = Modifier.padding(start = if (railExpanded) 16.dp else 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // requiredSize keeps the mark at 80dp even when the gutter is
            // narrower than that.
            Box(
                modifier = Modifier.width(mascotGutter),
                contentAlignment = Alignment.Center,
            ) {
                // A fixed 80dp mark inside a gutter that animates between 96dp and 48dp, so at
                // 48dp the mark overflows its box, centred.
                Icon(
                    painter = painterResource(Res.drawable.noko_mark),
                    contentDescription = "NokoChat",
                    modifier = Modifier.requiredSize(80.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            // The name and version appear only in the expanded rail; the collapsed rail shows just
            // the mark.
            if (railExpanded) {
                Column(modifier = Modifier.padding(start = 4.dp)) {
                    Text(
                        text = "NokoChat",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = "v${NokoConfig.versionName}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // New chat button: both actions select tab 0 and set the rail
        // new-chat flag (false for the first, true for the second).
        //
        // widthIn(min = 96dp) keeps the fab from being squeezed into the
        // collapsed rail; padding-start is applied only when expanded.
        Box(
            modifier = Modifier
                .widthIn(min = 96.dp)
                .padding(start = if (railExpanded) 16.dp else 0.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Read inside composition so that a language change, which rebuilds this subtree,
            // updates the label.
            val newChatLabel = stringResource(Res.string.home_new_chat)
            NewChatFab(
                label = newChatLabel,
                canStartChat = canStartChat,
                onTap = remember {
                    {
                        selectTab(0)
                        // HomeScreen receives this value as sideRailInitialNewChat and sets it
                        // back to null through onSideRailNewChatConsumed, so each rail tap is
                        // handled once.
                        railNewChat.value = false
                    }
                },
                onLongPressTap = remember {
                    {
                        selectTab(0)
                        railNewChat.value = true
                    }
                },
                railExpanded = railExpanded,
            )
        }
    }
}

/**
 * Maps each HomeScreen callback onto the shared holders: opening a chat goes through the open
 * helpers with chatAction and selectedTab, and the characters and personas links set a deep link,
 * then select tab 3.
 */
@Composable
private fun homeBody(
    homeRefreshKey: MutableIntState,
    railNewChat: MutableState<Boolean?>,
    chatAction: MutableState<ChatAction?>,
    selectedTab: MutableIntState,
    settingsDeepLink: MutableState<SettingsDeepLink?>,
    exploreCardAction: MutableState<String?>,
    compact: Boolean,
    showFab: Boolean,
) {
    // Home tab content; the layout passes whether it is compact and whether the FAB is shown.
    HomeScreen(
        refreshKey = homeRefreshKey.intValue,
        onOpenSessionById = { characterId -> openNewChat(characterId, chatAction, selectedTab) },
        onSpeakNowById = { characterId -> openSecretChat(characterId, chatAction, selectedTab) },
        onGroupThreadById = { castIds -> openGroupChat(castIds, chatAction, selectedTab) },
        onOpenSessionAt = { meta: ChatSessionMeta -> openRecentChat(meta, chatAction, selectedTab) },
        onGoToExplore = {
            selectedTab.intValue = 2
        },
        onGoToCharacters = {
            settingsDeepLink.value = SettingsDeepLink.CHARACTERS
            selectedTab.intValue = 3
        },
        onGoToPersonas = {
            settingsDeepLink.value = SettingsDeepLink.PERSONAS
            selectedTab.intValue = 3
        },
        onOpenCharacter = { cardId -> openExploreCard(cardId, exploreCardAction, selectedTab) },
        compact = compact,
        showFab = showFab,
        sideRailInitialNewChat = railNewChat.value,
        onSideRailNewChatConsumed = { railNewChat.value = null },
    )
}

/**
 * ChatScreen reads the pending chatAction and clears it through onClearAction once handled;
 * settings, billing and character-edit requests select tab 3, with a deep link where one is
 * needed.
 */
@Composable
private fun chatBody(
    chatAction: MutableState<ChatAction?>,
    zenMode: MutableState<Boolean>,
    selectedTab: MutableIntState,
    settingsDeepLink: MutableState<SettingsDeepLink?>,
    visible: Boolean,
) {
    // Chat tab content; the layout passes whether the chat pane is visible.
    ChatScreen(
        chatAction = readChatAction(chatAction),
        onClearAction = { writeChatAction(chatAction, null) },
        zenMode = readZenMode(zenMode),
        onToggleZen = { writeZenMode(zenMode, !readZenMode(zenMode)) },
        onOpenSettings = { writeSelectedTab(selectedTab, 3) },
        onBillingRequested = {
            settingsDeepLink.value = SettingsDeepLink.BILLING_AND_USAGE
            writeSelectedTab(selectedTab, 3)
        },
        onOpenExplore = { writeSelectedTab(selectedTab, 2) },
        onEditCharacter = { characterId ->
            settingsDeepLink.value = SettingsDeepLink.CHARACTER_EDIT(characterId)
            writeSelectedTab(selectedTab, 3)
        },
        isVisible = visible,
    )
}

@Suppress("UNCHECKED_CAST")
@Composable
private fun AnimatedVisibilityScope.tabShellChatPane(
    chatContent: @Composable (visible: Boolean) -> Unit,
) {
        // Divider on the left, chat filling the remaining width.
        Row(Modifier.fillMaxSize()) {
            // The divider separates the list from the chat in the split layout.
            VerticalDivider(color = nokoSubtleDividerColor())
            // weight(1f) gives the chat all the width left after the divider.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Always visible here, unlike tabShellChatContent.
                chatContent(true)
            }
        }
}

/**
 * Called from an offset lambda, so it runs during placement and the pane moves without
 * recomposing. The home pane always uses fraction 0f.
 */
private fun Density.tabShellHomeOffset(
    paneMotion: NokoPaneMotion,
    widthPx: Int,
): IntOffset {
    return IntOffset(paneMotion.offsetPx(0f, widthPx), 0)
}

private fun GraphicsLayerScope.tabShellHomeLayer(
    paneMotion: NokoPaneMotion,
) {
    // Index 0 ties the home pane to the motion's first pane.
    paneMotion.applyTo(this, 0)
}

@Suppress("UNCHECKED_CAST")
@Composable
private fun tabShellHomeContent(
    homeContent: @Composable (compact: Boolean, showFab: Boolean) -> Unit,
    isWideLayout: Boolean,
) {
        // Composed ahead of the content in both single-pane bodies, home and chat.
        chat.noko.ui.components.PaneFocusRelease()
        // Home is not compact here, and shows its new-chat button only on narrow layouts.
        homeContent(false, !isWideLayout)
}

private fun Density.tabShellChatOffset(
    paneMotion: NokoPaneMotion,
    widthPx: Int,
    selectedTab: MutableIntState,
): IntOffset {
    // A parked pane is pushed a full screen width to the right.
    val x = if (paneMotion.paneParked(1, readSelectedTab(selectedTab))) {
        widthPx
    } else {
        paneMotion.offsetPx(1f, widthPx)
    }
    return IntOffset(x, 0)
}

private fun GraphicsLayerScope.tabShellChatLayer(
    paneMotion: NokoPaneMotion,
) {
    // Index 1 matches the chat pane in the motion's pane count of 4.
    paneMotion.applyTo(this, 1)
}

@Suppress("UNCHECKED_CAST")
@Composable
private fun tabShellChatContent(
    chatContent: @Composable (visible: Boolean) -> Unit,
    selectedTab: MutableIntState,
) {
        chat.noko.ui.components.PaneFocusRelease()
        // Chat counts as visible only while tab 1 is selected.
        chatContent(readSelectedTab(selectedTab) == 1)
}

private fun Density.tabShellTertiaryOffset(
    paneMotion: NokoPaneMotion,
    widthPx: Int,
    selectedTab: MutableIntState,
): IntOffset {
    // Explore never uses the slide fraction: it is either at 0 or parked a full width away.
    // Example: 1000px gives x = 1000 when parked, else 0.
    val x = if (paneMotion.paneParked(2, readSelectedTab(selectedTab))) widthPx else 0
    return IntOffset(x, 0)
}

private fun GraphicsLayerScope.tabShellTertiaryLayer(
    paneMotion: NokoPaneMotion,
) {
    // Index 2 ties this layer to the explore pane.
    paneMotion.applyTo(this, 2)
}

private fun tabShellOnNewChat(
    chatAction: MutableState<ChatAction?>,
    selectedTab: MutableIntState,
    characterId: String,
) {
    writeChatAction(chatAction, ChatAction.NewChat(false, characterId))
    writeSelectedTab(selectedTab, 1)
}

@OptIn(
    ExperimentalMaterial3AdaptiveApi::class,
    ExperimentalMaterial3ExpressiveApi::class,
)
@Composable
fun NokoTabShell() {
    val useDesktopShell = LocalNokoDesktopShell.current
    // Tab indices match the panes below: 0 home, 1 chat, 2 explore, 3 settings.
    // Saved, so the tab comes back after a PIN lock. The initializer, and with it the handoff, runs
    // only when no tab is saved; true opens tab 2, otherwise tab 0.
    val selectedTab = rememberSaveable { mutableIntStateOf(if (OnboardingHandoff.consumeExploreLanding()) 2 else 0) }
    // Set by home and chat, read by settingsContent to open a given settings page.
    val settingsDeepLink = remember { mutableStateOf<SettingsDeepLink?>(null) }
    val exploreCardAction = remember { mutableStateOf<String?>(null) }
    // Written by the open helpers and by the explore pane, then cleared by ChatScreen after use.
    val chatAction = remember { mutableStateOf<ChatAction?>(null) }
    val homeRefreshKey = remember { mutableIntStateOf(0) }
    // New-chat request shared between the rail header and the Home pane.
    val railNewChat = remember { mutableStateOf<Boolean?>(null) }
    // Plain remember, so unlike the selected tab it starts false again whenever the shell
    // re-enters composition.
    val zenMode = remember { mutableStateOf(false) }

    // Leaving the Chat tab ends zen mode.
    LaunchedEffect(readSelectedTab(selectedTab)) { if (readSelectedTab(selectedTab) != 1) writeZenMode(zenMode, false) }
    // Every escape-signal tick after the initial value toggles zen mode; zen only applies on the Chat tab.
    LaunchedEffect(Unit) {
        // Escape ticks work like lock ticks: only changes after the first value count.
        snapshotFlow { EscapeSignal.ticks.value }
            .drop(1)
            .collect { if (readSelectedTab(selectedTab) == 1) writeZenMode(zenMode, !readZenMode(zenMode)) }
    }
    val windowSizeClass = currentWindowAdaptiveInfo().windowSizeClass
    // The window's real width: the size class's minWidthDp is only its class's lower bound.
    val windowWidthDp = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.width.toDp() }
    // && binds tighter than ||. Example: with the desktop shell and a MEDIUM class at 700dp the
    // layout is wide; without the shell, 700dp is compact.
    val compactUi = windowSizeClass.windowWidthSizeClass == WindowWidthSizeClass.COMPACT ||
        !useDesktopShell && windowWidthDp < 840.dp
    val isWideLayout = !compactUi
    // The split needs both a wide layout and the chat tab; on narrow layouts chat gets a sliding
    // full-size pane.
    val chatSplit = isWideLayout && selectedTab.intValue == 1
    // Converted once here and captured by the offset lambdas below, which is why they are keyed on
    // it.
    val screenWidthPx = with(LocalDensity.current) { windowWidthDp.roundToPx() }
    // Remembered once; all tab changes from the bar, the rail and the rail header go through
    // onTabSelected, so selecting Home also refreshes it.
    val selectTab: (Int) -> Unit = remember { { tab: Int -> onTabSelected(homeRefreshKey, selectedTab, tab) } }

    val tabs = nokoTabs()
    // A chat can only be started once at least one entry exists.
    val allEntries by SettingsManager.allEntries.collectAsState(initial = emptyList())
    val canStartChat = allEntries.isNotEmpty()
    // The bottom bar decides for itself whether to show, based on width and zen mode.
    Scaffold(
        bottomBar = { NokoTabShellBottomBar(isWideLayout, chatSplit, selectTab, zenMode, selectedTab) },
        // No content window insets.
        contentWindowInsets = WindowInsets(0),
    ) { innerPadding ->
        // Zen Mode hides the navigation rail.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // ── Wide nav rail ───────────────────────────────────────────────
            // Width capped at 200dp; the rail expands once the window is at
            // least 1240dp wide.
            if (isWideLayout && !zenMode.value) {
                // syncRailState follows railWide, which flips at 1240dp; for example a 1300dp
                // window asks for an expanded rail.
                val railState = rememberWideNavigationRailState()
                val railWide = windowWidthDp >= 1240.dp
                LaunchedEffect(railWide) { syncRailState(railWide, railState) }
                // Read from targetValue rather than the current value, so the header switches
                // layout as soon as the rail starts to move.
                val railExpanded = railState.targetValue == WideNavigationRailValue.Expanded
                // Capped at 200dp, so the expanded rail leaves the window width to the panes.
                WideNavigationRail(
                    modifier = Modifier.widthIn(max = 200.dp),
                    state = railState,
                    colors = WideNavigationRailDefaults.colors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                    ),
                    header = { NokoTabShellRail(railExpanded, canStartChat, selectTab, railNewChat) },
                ) { NokoTabShellRailItems(chatSplit, railExpanded, selectedTab, selectTab, tabs) }
            }

            // The panes are stacked in this Box; only their offsets and layers decide which one is
            // seen.
            Box(modifier = Modifier.fillMaxSize()) {
            // Four panes; the chat pane (index 1) slides in when open outside the split.
            val paneMotion = rememberNokoPaneMotion(
                selectedTab.intValue,
                if (selectedTab.intValue == 1 && !chatSplit) 1f else 0f,
                4,
                1,
            )
            // movableContentOf keeps HomeScreen's state when it moves between the split Row and
            // the single-pane Box instead of rebuilding it.
            val homeContent = remember {
                movableContentOf<Boolean, Boolean> { compact, showFab ->
                    homeBody(homeRefreshKey, railNewChat, chatAction, selectedTab, settingsDeepLink, exploreCardAction, compact, showFab)
                }
            }
            // Keeps ChatScreen's state when the chat moves between the split pane and the sliding
            // pane.
            val chatContent = remember {
                movableContentOf<Boolean> { visible ->
                    chatBody(chatAction, zenMode, selectedTab, settingsDeepLink, visible)
                }
            }

            // Example: in a 1200dp window, entering the split animates the list from 1200dp to
            // 380dp, and leaving it grows the list back.
            val listWidth by animateDpAsState(
                targetValue = if (chatSplit) 380.dp else windowWidthDp,
                animationSpec = paneResizeSpec(LocalNokoMotion.current),
            )
            // In the split, home is compact and hides its FAB, and the chat is always reported
            // visible.
            if (chatSplit) {
                // Wide chat: the list and the chat side by side; the list width animates.
                Row(Modifier.fillMaxSize()) {
                    Box(
                        Modifier
                            .width(listWidth)
                            .fillMaxHeight(),
                    ) { homeContent(true, false) }
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    ) {
                        // Starts hidden with target true, so the chat fades in each time the split
                        // branch enters composition; remember has no key, so a new state comes
                        // with each entry.
                        val chatVisible = remember { MutableTransitionState(false).apply { targetState = true } }
                        androidx.compose.animation.AnimatedVisibility(
                            visibleState = chatVisible,
                            enter = motionFadeIn(),
                            exit = motionFadeOut(),
                        ) { tabShellChatPane(chatContent) }
                    }
                }
            } else {
                // Remembered so the offset modifier gets the same lambda until the motion or the
                // width changes.
                val homePaneOffset = remember(paneMotion, screenWidthPx) {
                    { density: Density -> with(density) { tabShellHomeOffset(paneMotion, screenWidthPx) } }
                }
                val homePaneLayer = remember(paneMotion) {
                    { layerScope: GraphicsLayerScope -> layerScope.tabShellHomeLayer(paneMotion) }
                }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .offset { homePaneOffset(this) }
                        .graphicsLayer { homePaneLayer(this) },
                ) {
                    // Home is drawn whenever its offset allows, but LocalPaneVisible is true only
                    // while tab 0 is selected.
                    CompositionLocalProvider(LocalPaneVisible provides (selectedTab.intValue == 0)) {
                        tabShellHomeContent(homeContent, isWideLayout)
                    }
                }
                // Parking is checked against selectedTab when placement runs, so a tab change
                // moves the pane at once.
                val chatPaneOffset = remember(paneMotion, screenWidthPx) {
                    { density: Density -> with(density) { tabShellChatOffset(paneMotion, screenWidthPx, selectedTab) } }
                }
                val chatPaneLayer = remember(paneMotion) {
                    { layerScope: GraphicsLayerScope -> layerScope.tabShellChatLayer(paneMotion) }
                }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .offset { chatPaneOffset(this) }
                        .graphicsLayer { chatPaneLayer(this) },
                ) {
                    // Both this local and the visible argument of chatContent become true only on
                    // tab 1.
                    CompositionLocalProvider(LocalPaneVisible provides (selectedTab.intValue == 1)) {
                        tabShellChatContent(chatContent, selectedTab)
                    }
                }
            }
            // Explore and settings are composed in both layouts, over the split or over the
            // stacked panes.
            val explorePaneOffset = remember(paneMotion, screenWidthPx) {
                { density: Density -> with(density) { tabShellTertiaryOffset(paneMotion, screenWidthPx, selectedTab) } }
            }
            val explorePaneLayer = remember(paneMotion) {
                { layerScope: GraphicsLayerScope -> layerScope.tabShellTertiaryLayer(paneMotion) }
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .offset { explorePaneOffset(this) }
                    .graphicsLayer { explorePaneLayer(this) },
            ) {
                CompositionLocalProvider(LocalPaneVisible provides (selectedTab.intValue == 2)) {
                    // The explore pane receives chatAction and exploreCardAction with selectedTab,
                    // so it can open a chat and switch tabs itself.
                    exploreTabContent(selectedTab, chatAction, exploreCardAction)
                }
            }
            // Settings takes its placement from paneOffset and paneGraphics instead of a
            // tab-specific helper.
            val settingsPaneOffset = remember(paneMotion, screenWidthPx) {
                { density: Density -> with(density) { paneOffset(paneMotion, screenWidthPx, selectedTab) } }
            }
            val settingsPaneLayer = remember(paneMotion) {
                { layerScope: GraphicsLayerScope -> layerScope.paneGraphics(paneMotion) }
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .offset { settingsPaneOffset(this) }
                    .graphicsLayer { settingsPaneLayer(this) },
            ) {
                // settingsContent reads the deep link that other panes set before they select tab
                // 3.
                CompositionLocalProvider(LocalPaneVisible provides (selectedTab.intValue == 3)) {
                    settingsContent(selectedTab, settingsDeepLink)
                }
            }
            }
        }
    }
}
