package chat.noko.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.ui.components.LocalNokoBottomBarInset
import chat.noko.ui.components.NokoBarFab
import chat.noko.ui.components.NokoFloatingBarInset
import chat.noko.ui.components.NokoFloatingBarMaxWidth
import chat.noko.ui.components.NokoFloatingTabBar
import chat.noko.ui.components.homeNewChatBarFab
import chat.noko.ui.components.nokoBottomBarHidden
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.NokoPaneMotion
import chat.noko.ui.motion.PredictiveBackState
import chat.noko.ui.motion.bottomBarEnter
import chat.noko.ui.motion.bottomBarExit
import chat.noko.ui.screens.SettingsDeepLink

// The shell's scaffold content: the tab content plus the floating tab bar overlay with its FAB.
// Tabs: 0 = Home, 1 = Chat, 2 = Explore, 3 = Settings.
@Composable
private fun tabShellScaffold(
    shellPredictiveActive: Boolean,
    selectedTab: MutableIntState,
    settingsRouteHidesBar: MutableState<Boolean>,
    paneMotion: NokoPaneMotion,
    screenWidthPx: Int,
    shellPredictiveBack: PredictiveBackState,
    chatEverOpened: MutableState<Boolean>,
    exploreEverOpened: MutableState<Boolean>,
    settingsEverOpened: MutableState<Boolean>,
    homeRefreshKey: MutableIntState,
    homeNewChatRequest: MutableState<Boolean>,
    chatAction: MutableState<ChatAction?>,
    settingsDeepLink: MutableState<SettingsDeepLink?>,
    exploreCardAction: MutableState<ExploreCardAction?>,
    zenMode: MutableState<Boolean>,
    exploreBarFab: MutableState<NokoBarFab?>,
    currentCharacterImportRequest: State<CharacterImportRequest?>,
    hasPendingExternalImport: State<Boolean>,
    settingsBarFab: MutableState<NokoBarFab?>,
    innerPadding: PaddingValues,
) {
    // Children of the Box draw in order, so the tab content must come before the bar. Reversing
    // them would draw the content over the bar.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Settings can hide the bar on some of its routes (`settingsRouteHidesBar`); a global
        // bar-hide hides it everywhere.
        val barHidden = nokoBottomBarHidden() ||
            (selectedTab.intValue == 3 && settingsRouteHidesBar.value)
        // Tell every tab's inner screen where the bar sits so their scroll contents end above
        // it. The bar OVERLAYS these screens (floats) instead of sharing a Scaffold's
        // viewport, so when no bar is shown the inset is 0.
        CompositionLocalProvider(LocalNokoBottomBarInset provides if (barHidden) 0.dp else NokoFloatingBarInset) {
            // settingsRouteHidesBar is passed down too, so the Settings content can change it and
            // with it both the inset and the bar visibility computed here.
            tabShellInnerContent(
                innerPadding = innerPadding,
                shellPredictiveActive = shellPredictiveActive,
                paneMotion = paneMotion,
                selectedTab = selectedTab,
                screenWidthPx = screenWidthPx,
                shellPredictiveBack = shellPredictiveBack,
                chatEverOpened = chatEverOpened,
                exploreEverOpened = exploreEverOpened,
                settingsEverOpened = settingsEverOpened,
                homeRefreshKey = homeRefreshKey,
                homeNewChatRequest = homeNewChatRequest,
                chatAction = chatAction,
                settingsDeepLink = settingsDeepLink,
                exploreCardAction = exploreCardAction,
                zenMode = zenMode,
                exploreBarFab = exploreBarFab,
                currentCharacterImportRequest = currentCharacterImportRequest,
                hasPendingExternalImport = hasPendingExternalImport,
                settingsBarFab = settingsBarFab,
                settingsRouteHidesBar = settingsRouteHidesBar,
            )
        }

        // The floating tab bar — a content-width pill overlaying ONLY its bottom band
        // (align + wrapContentWidth/navigationBarsPadding), so it floats over the tab content.
        // Hidden in Zen, on the Chat tab, when the bar is hidden, and while a predictive-back
        // preview is dragging.
        val motion = LocalNokoMotion.current
        // The inset provided above follows only barHidden, so in Zen, on the Chat tab and during a
        // predictive-back drag the screens keep the full bar inset even though the bar is not
        // drawn. Any change to one of these four conditions plays the bottomBarEnter or
        // bottomBarExit animation rather than snapping.
        AnimatedVisibility(
            visible = !zenMode.value && selectedTab.intValue != 1 && !barHidden && !shellPredictiveActive,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = bottomBarEnter(motion),
            exit = bottomBarExit(motion),
        ) {
            // Selection state flows in as (isSelected, onSelect).
            NokoFloatingTabBar(
                isSelected = { tab -> selectedTab.intValue == tab },
                onSelect = { tab ->
                    // Tapping Home bumps the Home refresh key.
                    if (tab == 0) homeRefreshKey.intValue += 1
                    selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, tab)
                },
                // Home, Explore and Settings each provide their bar FAB; other tabs get none.
                fab = when (selectedTab.intValue) {
                    // Both callbacks only write homeNewChatRequest. That same state is handed to
                    // tabShellInnerContent, so the FAB reaches the Home screen through shared
                    // state rather than a direct call.
                    0 -> homeNewChatBarFab(
                        { homeNewChatRequest.value = false },
                        { homeNewChatRequest.value = true },
                    )
                    // Reading .value here makes the bar recompose whenever the Explore or Settings
                    // content publishes a new FAB into the state it was given. A null value shows
                    // no FAB.
                    2 -> exploreBarFab.value
                    3 -> settingsBarFab.value
                    else -> null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentWidth(Alignment.CenterHorizontally)
                    // Cap width on wide form factors (tablet / landscape) so the pill stays compact.
                    .widthIn(max = NokoFloatingBarMaxWidth)
                    .padding(horizontal = 20.dp)
                    .navigationBarsPadding()
                    .padding(bottom = 12.dp),
            )
        }

    }
}
