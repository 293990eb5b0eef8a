/*
 * Bridges the home screen into the tabbed shell and places its pane. ShellTabsContent reads shared
 * shell state and renders HomeScreen. It routes each HomeScreen callback to a helper that receives
 * the chat, explore and settings ever-opened flags along with selectedTab, and settings links
 * write settingsDeepLink before selecting tab 3. paneOffset and paneGraphicsLayer both query
 * NokoPaneMotion for pane 1: one for the layout offset, the other for layer properties.
 * openCharacterEdit follows the same write-link-then-select order for a given character id.
 */
package chat.noko.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import chat.noko.ui.components.PaneFocusRelease
import chat.noko.ui.motion.NokoPaneMotion
import chat.noko.ui.screens.HomeScreen
import chat.noko.ui.screens.SettingsDeepLink

/**
 * Hosts HomeScreen inside the shell and turns its callbacks into tab switches: index 1 is the chat
 * tab and index 3 the settings tab.
 */
@Composable
private fun ShellTabsContent(
    selectedTab: MutableIntState,
    homeRefreshKey: MutableIntState,
    homeNewChatRequest: MutableState<Boolean?>,
    chatAction: MutableState<ChatTabAction?>,
    settingsDeepLink: MutableState<SettingsDeepLink>,
    exploreCardAction: MutableState<String?>,
    chatEverOpened: MutableState<Boolean>,
    exploreEverOpened: MutableState<Boolean>,
    settingsEverOpened: MutableState<Boolean>,
) {
    // PaneFocusRelease is called ahead of HomeScreen on every composition of this content.
    PaneFocusRelease()
    // The state values are read here during composition, so bumping homeRefreshKey or posting a
    // new-chat request recomposes this content and passes fresh values to HomeScreen.
    val refreshKey = homeRefreshKey.intValue
    val newChatSignal = homeNewChatRequest.value
    // A new-chat request stays pending until HomeScreen calls onNewChatRequestHandled, which
    // resets homeNewChatRequest to null so the same request is handed over only once.
    HomeScreen(
        refreshKey = refreshKey,
        onChatSelected = { id ->
            onChatIdSelected(chatAction, chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, id)
        },
        onChatOpened = { id ->
            onChatIdOpened(chatAction, chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, id)
        },
        onChatSelectedForList = { sessions ->
            onChatListSelected(chatAction, chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, sessions)
        },
        onChatSessionSelected = { session ->
            onChatSessionSelected(chatAction, chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, session)
        },
        onChatTabSelected = {
            selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, 1)
        },
        onCharactersSelected = {
            settingsDeepLink.value = SettingsDeepLink.CHARACTERS
            selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, 3)
        },
        onPersonasSelected = {
            settingsDeepLink.value = SettingsDeepLink.PERSONAS
            selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, 3)
        },
        onExploreTabSelected = { feedId ->
            onExploreCardSelected(exploreCardAction, chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, feedId)
        },
        standalone = false,
        newChatRequestPending = newChatSignal,
        onNewChatRequestHandled = {
            homeNewChatRequest.value = null
        },
    )
}

/**
 * Offset of pane 1: a parked pane sits one screen width to the right, it stays in
 * place while the shell's predictive-back gesture runs, and otherwise follows
 * [NokoPaneMotion.offsetPx].
 */
private fun Density.paneOffset(
    paneMotion: NokoPaneMotion,
    screenWidthPx: Int,
    shellPredictiveActive: Boolean,
    selectedTab: MutableIntState,
): IntOffset = when {
    // Parking is checked before the predictive-back flag, so a parked pane stays off-screen even
    // mid-gesture; with a 1080 px screen it sits at x = 1080.
    paneMotion.paneParked(1, selectedTab.intValue) -> IntOffset(screenWidthPx, 0)
    // While the shell's predictive back runs, the pane is held at zero rather than following
    // offsetPx.
    shellPredictiveActive -> IntOffset.Zero
    else -> IntOffset(paneMotion.offsetPx(1f, screenWidthPx), 0)
}

private fun GraphicsLayerScope.paneGraphicsLayer(paneMotion: NokoPaneMotion) {
    // Uses the same pane index 1 as paneOffset, so the layer effects and the offset apply to one
    // pane.
    paneMotion.applyTo(this, 1)
}

// Deep-links into the Settings tab's character editor.
private fun openCharacterEdit(
    settingsDeepLink: MutableState<SettingsDeepLink?>,
    chatEverOpened: MutableState<Boolean>,
    exploreEverOpened: MutableState<Boolean>,
    settingsEverOpened: MutableState<Boolean>,
    selectedTab: MutableIntState,
    characterId: String,
) {
    // The deep link is written before the tab switch, the same order the characters and personas
    // callbacks use, so it is already set when tab 3 is selected.
    settingsDeepLink.value = SettingsDeepLink.CHARACTER_EDIT(characterId)
    selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, 3)
}
