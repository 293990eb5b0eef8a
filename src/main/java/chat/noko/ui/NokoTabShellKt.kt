package chat.noko.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalWindowInfo
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.motion.rememberNokoPaneMotion
import chat.noko.ui.motion.rememberPredictiveBackState
import chat.noko.ui.screens.OnboardingHandoff
import chat.noko.ui.screens.SettingsDeepLink

@Composable
fun NokoTabShell(
    platformEffects: @Composable (NokoTabShellNav) -> Unit = {},
) {
    // rememberSaveable runs this initializer only when there is no saved value, so the landing
    // handoff is consumed once and a restored state keeps its tab.
    val selectedTab = rememberSaveable { mutableIntStateOf(if (OnboardingHandoff.consumeExploreLanding()) 2 else 0) }  // 0=Home 1=Chat 2=Explore 3=Settings
    // These use plain remember, so pending actions are lost on recreation, while the tab, zen mode
    // and visited flags are saved.
    val chatAction = remember { mutableStateOf<ChatAction?>(null) }
    val exploreCardAction = remember { mutableStateOf<ExploreCardAction?>(null) }
    val homeRefreshKey = remember { mutableIntStateOf(0) }
    // Chat zen mode; cleared whenever a tab other than Chat is selected.
    val zenMode = rememberSaveable { mutableStateOf(false) }
    // Keyed on the tab, so leaving Chat clears zen mode and re-entering starts without it.
    LaunchedEffect(selectedTab.intValue) { if (selectedTab.intValue != 1) zenMode.value = false }
    // Target inside Settings requested through the navigation callbacks.
    val settingsDeepLink = remember { mutableStateOf<SettingsDeepLink?>(null) }
    // Character import waiting to be handled.
    val currentCharacterImportRequest by CharacterImportHandoff.pendingImport.collectAsState()
    val hasPendingExternalImport by
        CharacterImportHandoff.hasPendingExternal.collectAsState()
    // Set while a Settings sub-route hides the bottom bar.
    val settingsRouteHidesBar = remember { mutableStateOf(false) }
    // Which tabs have been visited so far.
    val chatEverOpened = rememberSaveable { mutableStateOf(false) }
    val exploreEverOpened = rememberSaveable { mutableStateOf(false) }
    val settingsEverOpened = rememberSaveable { mutableStateOf(false) }
    val selectedIndex = selectedTab.intValue
    // Visited flags are only ever set to true here, never reset.
    LaunchedEffect(selectedIndex) {
        when (selectedTab.intValue) {
            1 -> chatEverOpened.value = true
            2 -> exploreEverOpened.value = true
            3 -> settingsEverOpened.value = true
        }
    }
    // An arriving character import switches to the Settings tab.
    LaunchedEffect(currentCharacterImportRequest?.id) {
        if (currentCharacterImportRequest != null) selectTab(
            chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, 3,
        )
    }
    // Back from any tab other than Home returns to Home; Explore has no predictive pass.
    val shellPredictiveBack =
        rememberPredictiveBackState()
    val shellPredictiveActive = selectedTab.intValue != 2 && shellPredictiveBack.active
    val paneMotion = rememberNokoPaneMotion(selectedIndex, if (selectedIndex == 1) 1f else 0f, 4, 1)
    // Enabled on every tab except Home. On Explore both the predictive state and its callback are
    // null.
    PaneBackHandler(
        selectedTab.intValue != 0,
        if (selectedTab.intValue == 2) null else shellPredictiveBack,
        if (selectedTab.intValue == 2) null else {
            {
                // Snap the pane back to rest, then return to Home.
                paneMotion.snapTo(0, 0f)
                selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, 0)
            }
        },
    ) {
        selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, 0)
    }
    // Navigation callbacks handed to the platform effects.
    val nav = remember {
        NokoTabShellNav(
            { selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, it) },
            { onChatAction(chatAction, it) },
            { navOpenSettings(settingsDeepLink, it) },
        )
    }
    platformEffects(nav)
    // Width is in pixels, taken from the window container rather than the screen.
    val screenWidthPx = LocalWindowInfo.current.containerSize.width
    val homeNewChatRequest = remember { mutableStateOf<HomeNewChatRequest?>(null) }
    // Floating action buttons shown by the Explore and Settings bars.
    val exploreBarFab = remember { mutableStateOf<BarFab?>(null) }
    val settingsBarFab = remember { mutableStateOf<BarFab?>(null) }
    // The Scaffold adds no insets of its own.
    Scaffold(contentWindowInsets = WindowInsets(0)) { padding ->
        nokoTabShellBody(
            shellPredictiveActive, selectedTab, settingsRouteHidesBar, paneMotion, screenWidthPx,
            shellPredictiveBack, chatEverOpened, exploreEverOpened, settingsEverOpened, homeRefreshKey,
            homeNewChatRequest, chatAction, settingsDeepLink, exploreCardAction, zenMode,
            exploreBarFab, currentCharacterImportRequest, hasPendingExternalImport, settingsBarFab,
            padding,
        )
    }
}
