package chat.noko.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import chat.noko.ui.components.PaneFocusRelease
import chat.noko.ui.motion.NokoPaneMotion
import chat.noko.ui.screens.SettingsDeepLink
import chat.noko.ui.screens.SettingsNavHost
import chat.noko.ui.screens.explore.ExploreTab

/**
 * Opening a character page stores its id in chatAction and jumps to tab 0; exploreCardAction is
 * cleared once handled so the same request does not replay.
 */
@Composable
private fun exploreTabContent(
    selectedTab: MutableIntState,
    chatAction: MutableState<String?>,
    exploreCardAction: MutableState<String?>,
) {
    PaneFocusRelease()
    ExploreTab(
        onCharacterPageAction = { characterId ->
            chatAction.value = characterId
            selectedTab.intValue = 0
        },
        requestedAction = exploreCardAction.value,
        onRequestedActionHandled = { exploreCardAction.value = null },
    )
}

// Shifts pane 3 a full screen width to the side while it is parked.
private fun Density.paneOffset(
    paneMotion: NokoPaneMotion,
    screenWidthPx: Int,
    selectedTab: MutableIntState,
): IntOffset = IntOffset(
    x = if (paneMotion.paneParked(3, selectedTab.intValue)) screenWidthPx else 0,
    y = 0,
)

/**
 * Uses pane 3, the same index paneOffset checks.
 */
private fun GraphicsLayerScope.paneGraphics(paneMotion: NokoPaneMotion) {
    paneMotion.applyTo(this, 3)
}

/**
 * The deep link is nulled after it is consumed so it opens only once; starting an image import
 * switches to tab 2.
 */
@Composable
private fun settingsContent(
    selectedTab: MutableIntState,
    settingsDeepLink: MutableState<SettingsDeepLink?>,
) {
    PaneFocusRelease()
    SettingsNavHost(
        deepLink = settingsDeepLink.value,
        onDeepLinkConsumed = { settingsDeepLink.value = null },
        onStartImportImage = { selectedTab.intValue = 2 },
    )
}
