/*
 * Builds the Chat and Explore panes of a tabbed shell, plus offset and layer helpers for the
 * Explore and Settings panes. Each pane composable gets shared state holders from its caller,
 * wraps writes to them in remembered lambdas, and hands those lambdas to its screen. Tab changes
 * go through selectTab, which receives the tab number along with the three ever-opened flags. The
 * offset and layer helpers ask NokoPaneMotion about a pane by its tab number.
 */
package chat.noko.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import chat.noko.ui.components.NokoBarFab
import chat.noko.ui.components.PaneFocusRelease
import chat.noko.ui.motion.NokoPaneMotion
import chat.noko.ui.screens.ChatScreen
import chat.noko.ui.screens.SettingsDeepLink
import chat.noko.ui.screens.explore.ExploreTab

// Tabs: Chat is 1, Explore is 2, Settings is 3.

@Composable
private fun chatPane(
    zenMode: MutableState<Boolean>,
    chatEverOpened: MutableState<Boolean>,
    exploreEverOpened: MutableState<Boolean>,
    settingsEverOpened: MutableState<Boolean>,
    selectedTab: MutableIntState,
    chatAction: MutableState<ChatAction?>,
    settingsDeepLink: MutableState<SettingsDeepLink?>,
) {
    PaneFocusRelease()
    // Having no keys, the same lambda is kept across recompositions. It clears the pending chat
    // action by writing null.
    val onClearAction = remember { { setChatAction(chatAction, null) } }
    // The current value is read at call time, so two taps return zen mode to where it started.
    val onToggleZen = remember(zenMode) { { setZenMode(zenMode, !zenModeOf(zenMode)) } }
    // The billing deep link is written before the switch to tab 3, so both writes are made in a
    // single call.
    val onOpenSettings =
        remember(
            chatEverOpened,
            exploreEverOpened,
            settingsEverOpened,
            selectedTab,
        ) {
            {
                setSettingsDeepLink(settingsDeepLink, SettingsDeepLink.BILLING_AND_USAGE)
                selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, 3)
            }
        }
    // Takes the character id from ChatScreen and forwards it with every holder to
    // chatBillingRequested.
    val onBillingRequested =
        remember(
            chatEverOpened,
            exploreEverOpened,
            settingsEverOpened,
            selectedTab,
        ) {
            { characterId: String ->
                chatBillingRequested(
                    settingsDeepLink,
                    chatEverOpened,
                    exploreEverOpened,
                    settingsEverOpened,
                    selectedTab,
                    characterId,
                )
            }
        }
    val onOpenExplore =
        remember(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab) {
            { selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, 2) }
        }

    // ChatScreen is still called when this is false. For example, with Explore selected (2),
    // isVisible is false.
    val visible = selectedTabOf(selectedTab) == 1
    ChatScreen(
        chatAction = chatActionOf(chatAction),
        onClearAction = onClearAction,
        zenMode = zenModeOf(zenMode),
        onToggleZen = onToggleZen,
        onOpenSettings = onOpenSettings,
        onBillingRequested = onBillingRequested,
        onOpenExplore = onOpenExplore,
        isVisible = visible,
    )
}

// Shifts the pane by the screen width while it is parked.
private fun Density.explorePaneOffset(
    paneMotion: NokoPaneMotion,
    screenWidthPx: Int,
    selectedTab: MutableIntState,
): IntOffset = IntOffset(if (paneMotion.paneParked(2, selectedTabOf(selectedTab))) screenWidthPx else 0, 0)

/**
 * Runs inside a graphics layer block and hands the layer to the pane motion under tab number 2.
 */
private fun GraphicsLayerScope.explorePaneLayer(paneMotion: NokoPaneMotion) {
    paneMotion.applyTo(this, 2)
}

@Composable
private fun explorePane(
    chatEverOpened: MutableState<Boolean>,
    exploreEverOpened: MutableState<Boolean>,
    settingsEverOpened: MutableState<Boolean>,
    selectedTab: MutableIntState,
    chatAction: MutableState<ChatAction?>,
    exploreBarFab: MutableState<NokoBarFab?>,
    exploreCardAction: MutableState<String?>,
) {
    PaneFocusRelease()
    // The NewChat action is stored before the switch to tab 1. The Chat pane then reads it through
    // chatActionOf, and its onClearAction writes null back.
    val onNewChat =
        remember(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab) {
            { characterId: String ->
                setChatAction(chatAction, ChatAction.NewChat(false, characterId))
                selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, 1)
            }
        }
    // Stores whatever fab ExploreTab reports, including null.
    val onBarFab = remember { { fab: NokoBarFab? -> setExploreBarFab(exploreBarFab, fab) } }
    // ExploreTab calls this after it has used the card action, so the same action is not delivered
    // again.
    val onCardClear = remember { { setExploreCardAction(exploreCardAction, null) } }
    ExploreTab(
        onNewChat = onNewChat,
        onBarFabChanged = onBarFab,
        action = exploreCardActionOf(exploreCardAction),
        onActionConsumed = onCardClear,
    )
}

// Shifts the pane by the screen width while it is parked.
private fun Density.settingsPaneOffset(
    paneMotion: NokoPaneMotion,
    screenWidthPx: Int,
    selectedTab: MutableIntState,
): IntOffset = IntOffset(if (paneMotion.paneParked(3, selectedTabOf(selectedTab))) screenWidthPx else 0, 0)

/**
 * Same as the Explore layer, but for tab number 3.
 */
private fun GraphicsLayerScope.settingsPaneLayer(paneMotion: NokoPaneMotion) {
    paneMotion.applyTo(this, 3)
}

/**
 * Passes a Settings fab, or null, straight into its state holder.
 */
private fun onSettingsBarFabChanged(
    settingsBarFab: MutableState<NokoBarFab?>,
    fab: NokoBarFab?,
) = setSettingsBarFab(settingsBarFab, fab)

/**
 * Records whether the current Settings route asks for the bar to be hidden.
 */
private fun onSettingsRouteHidesBarChanged(
    settingsRouteHidesBar: MutableState<Boolean>,
    value: Boolean,
) = setSettingsRouteHidesBar(settingsRouteHidesBar, value)
