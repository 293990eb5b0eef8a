package chat.noko.shared

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.WideNavigationRail
import androidx.compose.material3.WideNavigationRailDefaults
import androidx.compose.material3.rememberWideNavigationRailState
import androidx.compose.material3.WideNavigationRailValue
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.window.core.layout.WindowWidthSizeClass
import chat.noko.ui.components.LocalPaneVisible
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.rememberNokoPaneMotion
import chat.noko.ui.motion.motionFadeIn
import chat.noko.ui.motion.motionFadeOut
import chat.noko.ui.motion.paneResizeSpec

@OptIn(
    ExperimentalMaterial3AdaptiveApi::class,
    ExperimentalMaterial3ExpressiveApi::class,
)
@Composable
fun NokoTabShell() {
    val viewModel = remember { AppViewModel() }
    val useDesktopShell = LocalNokoDesktopShell.current
    // Tab indices match the panes below: 0 home, 1 chat, 2 explore, 3 settings.
    val selectedTab = remember { mutableIntStateOf(0) }
    val settingsDeepLink = remember { mutableStateOf<SettingsSection?>(null) }
    val exploreCardAction = remember { mutableStateOf<MobileExploremasterCardAction?>(null) }
    val chatAction = remember { mutableStateOf<ChatAction?>(null) }
    val homeRefreshKey = remember { mutableIntStateOf(0) }
    // New-chat request shared between the rail header and the Home pane.
    val railNewChat = remember { mutableStateOf(false) }
    val zenMode = remember { mutableStateOf(false) }
    val windowSizeClass = currentWindowAdaptiveInfo().windowSizeClass
    val windowWidthDp = windowSizeClass.minWidthDp.dp
    // Compact whenever the size class says so; outside the desktop shell, any window under 840dp
    // is also compact. A 700dp medium-class window is compact on a phone but wide in the desktop
    // shell.
    val compactUi = windowSizeClass.windowWidthSizeClass == WindowWidthSizeClass.COMPACT ||
        !useDesktopShell && windowWidthDp < 840.dp
    val isWideLayout = !compactUi
    // The side-by-side chat split only happens in the wide layout with tab 1 selected; otherwise
    // chat is a full-size sliding pane.
    val chatSplit = isWideLayout && selectedTab.intValue == 1
    // The window width in whole pixels, used as the slide distance for pane offsets.
    val screenWidthPx = with(LocalDensity.current) { windowWidthDp.roundToPx() }
    val selectTab: (Int) -> Unit = { index -> selectedTab.intValue = index }

    // The rail lists every tab except chat, which is reached from the home list instead.
    val tabs = remember { AppTab.entries.filterNot { it == AppTab.CHAT } }
    // Passed to the rail header; false while viewModel.models is empty.
    val canStartChat = viewModel.models.isNotEmpty()
    Scaffold { innerPadding ->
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
                val railState = rememberWideNavigationRailState()
                val railWide = windowWidthDp >= 1240.dp
                // Keyed on railWide, so expansion is re-synced only on entry and when the width
                // crosses 1240dp, not on every resize.
                LaunchedEffect(railWide) { railState.syncRailExpansion(railWide) }
                // Reads targetValue so the header and items switch as soon as the rail starts
                // animating, not after it settles.
                val railExpanded = railState.targetValue == WideNavigationRailValue.Expanded
                WideNavigationRail(
                    modifier = Modifier.widthIn(max = 200.dp),
                    state = railState,
                    colors = WideNavigationRailDefaults.colors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                    ),
                    header = { railHeader(railExpanded, canStartChat, selectTab, railNewChat) },
                ) { railItems(chatSplit, railExpanded, selectedTab, selectTab, tabs) }
            }

            Box(modifier = Modifier.fillMaxSize()) {
            // Four panes; the chat pane (index 1) slides in when open outside the split.
            val paneMotion = rememberNokoPaneMotion(
                selectedIndex = selectedTab.intValue,
                chatOpen = if (selectedTab.intValue == 1 && !chatSplit) 1f else 0f,
                4,
                1,
            )
            // Remembered once, so the home body keeps its state when it moves between the split
            // row and the stacked pane. Values that change per layout are passed as parameters,
            // since the lambda is captured only once.
            val homeContent = remember {
                movableContentOf<Boolean, Boolean> { wide, showSettingsButton ->
                    homeBody(homeRefreshKey, railNewChat, chatAction, selectedTab, settingsDeepLink, exploreCardAction, wide, showSettingsButton)
                }
            }
            // Same for the chat body: it survives switching between split and full-screen layouts.
            val chatContent = remember {
                movableContentOf<Boolean> { showBack ->
                    chatBody(chatAction, zenMode, showBack)
                }
            }

            // Composed in both layouts so the list width animates from the full window width down
            // to 380dp when the split starts, and back when it ends.
            val listWidth by animateDpAsState(
                targetValue = if (chatSplit) 380.dp else windowWidthDp,
                animationSpec = paneResizeSpec(LocalNokoMotion.current),
            )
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
                        // Starts hidden with target visible, so the chat fades in the first time
                        // the split pane is composed; it is remembered so later recompositions do
                        // not replay the fade.
                        val chatVisible = remember { MutableTransitionState(false).apply { targetState = true } }
                        AnimatedVisibility(
                            visibleState = chatVisible,
                            enter = motionFadeIn(),
                            exit = motionFadeOut(),
                        ) { paneChatContent(chatContent, this) }
                    }
                }
            } else {
                // Offset and layer lambdas are read during layout and drawing, so sliding panes
                // does not recompose them. They are rebuilt only when the motion state or the
                // screen width changes.
                val homePaneOffset = remember(paneMotion, screenWidthPx) {
                    { density: Density -> homeOffset(paneMotion, screenWidthPx, density) }
                }
                val homePaneLayer = remember(paneMotion) {
                    { layerScope: GraphicsLayerScope -> homeLayer(paneMotion, layerScope) }
                }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .offset { homePaneOffset(this) }
                        .graphicsLayer { homePaneLayer(this) },
                ) {
                    // Every pane stays composed and is moved off screen; only the selected tab's
                    // pane sees LocalPaneVisible as true.
                    CompositionLocalProvider(LocalPaneVisible provides (selectedTab.intValue == 0)) {
                        homeVisibleContent(homeContent, isWideLayout)
                    }
                }
                val chatPaneOffset = remember(paneMotion, screenWidthPx) {
                    { density: Density -> chatOffset(paneMotion, screenWidthPx, selectedTab, density) }
                }
                val chatPaneLayer = remember(paneMotion) {
                    { layerScope: GraphicsLayerScope -> chatLayer(paneMotion, layerScope) }
                }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .offset { chatPaneOffset(this) }
                        .graphicsLayer { chatPaneLayer(this) },
                ) {
                    CompositionLocalProvider(LocalPaneVisible provides (selectedTab.intValue == 1)) {
                        chatVisibleContent(chatContent, selectedTab)
                    }
                }
            }
            // Explore and settings are composed after home and chat in both layouts, so they draw
            // above them inside the Box.
            val explorePaneOffset = remember(paneMotion, screenWidthPx) {
                { density: Density -> exploreOffset(paneMotion, screenWidthPx, selectedTab, density) }
            }
            val explorePaneLayer = remember(paneMotion) {
                { layerScope: GraphicsLayerScope -> exploreLayer(paneMotion, layerScope) }
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .offset { explorePaneOffset(this) }
                    .graphicsLayer { explorePaneLayer(this) },
            ) {
                CompositionLocalProvider(LocalPaneVisible provides (selectedTab.intValue == 2)) {
                    exploreVisibleContent(chatAction, selectedTab, exploreCardAction)
                }
            }
            val settingsPaneOffset = remember(paneMotion, screenWidthPx) {
                { density: Density -> settingsOffset(paneMotion, screenWidthPx, selectedTab, density) }
            }
            val settingsPaneLayer = remember(paneMotion) {
                { layerScope: GraphicsLayerScope -> settingsLayer(paneMotion, layerScope) }
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .offset { settingsPaneOffset(this) }
                    .graphicsLayer { settingsPaneLayer(this) },
            ) {
                CompositionLocalProvider(LocalPaneVisible provides (selectedTab.intValue == 3)) {
                    settingsVisibleContent(settingsDeepLink, selectedTab)
                }
            }
            }
        }
    }
}
