package chat.noko.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

import chat.noko.model.ChatSessionMeta
import chat.noko.ui.motion.NokoPaneMotion
import chat.noko.ui.screens.SettingsDeepLink

/** Marks the tab as opened once it is first selected, then selects it. */
internal fun selectTab(
    chatEverOpened: MutableState<Boolean>,
    exploreEverOpened: MutableState<Boolean>,
    settingsEverOpened: MutableState<Boolean>,
    selectedTab: MutableIntState,
    tab: Int,
) {
    // Tabs 1, 2 and 3 are Chat, Explore and Settings. Any other value, such as 0, changes only the
    // selection. These flags are only ever set to true here, never cleared.
    when (tab) {
        1 -> chatEverOpened.value = true
        2 -> exploreEverOpened.value = true
        3 -> settingsEverOpened.value = true
    }
    // The opened flag is written before the selection changes, so the newly selected tab is
    // already marked as opened.
    selectedTab.intValue = tab
}

internal fun onTabSelected(
    chatEverOpened: MutableState<Boolean>,
    exploreEverOpened: MutableState<Boolean>,
    settingsEverOpened: MutableState<Boolean>,
    selectedTab: MutableIntState,
    tab: Int,
) = selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, tab)

internal fun onChatActionChanged(chatAction: MutableState<ChatAction>, action: ChatAction) {
    chatAction.value = action
}

internal fun onSettingsLinkChanged(settingsDeepLink: MutableState<SettingsDeepLink>, link: SettingsDeepLink) {
    settingsDeepLink.value = link
}

/** Horizontal offset of the first pane (index 0) on the pane track. */
internal fun paneOffset(
    shellPredictiveActive: Boolean,
    paneMotion: NokoPaneMotion,
    screenWidthPx: Int,
    selectedTab: MutableIntState,
    density: Density,
): IntOffset =
    when {
        // While the shell's predictive back runs, the pane stays in place.
        shellPredictiveActive -> IntOffset.Zero
        // A parked pane is checked before the motion offset, so it sits a full screen width to the
        // right instead of following the animation.
        paneMotion.paneParked(0, selectedTab.intValue) ->
            // A parked pane waits off-screen via a plain x offset.
            IntOffset(screenWidthPx, 0)
        else -> IntOffset(paneMotion.offsetPx(0f, screenWidthPx), 0)
    }

internal fun paneGraphicsLayer(
    shellPredictiveActive: Boolean,
    paneMotion: NokoPaneMotion,
    graphicsLayer: GraphicsLayerScope,
) {
    // This matches paneOffset: during the shell's predictive back, the pane's own motion layer is
    // skipped and it stays fully opaque.
    if (shellPredictiveActive) graphicsLayer.alpha = 1f
    else paneMotion.applyTo(graphicsLayer, 0)
}

/** Start a fresh chat defaulted to [characterId] and switch to the Chat tab. */
private fun openNewChatForCharacter(
    chatAction: MutableState<ChatAction>,
    chatEverOpened: MutableState<Boolean>,
    exploreEverOpened: MutableState<Boolean>,
    settingsEverOpened: MutableState<Boolean>,
    selectedTab: MutableIntState,
    characterId: String?,
) {
    // The action is stored before switching to tab 1, so the Chat tab has its request ready when
    // selected.
    chatAction.value = ChatAction.NewChat(false, characterId)
    selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, 1)
}

/** Same as [openNewChatForCharacter], but the new chat is secret. */
private fun openSecretChatForCharacter(
    chatAction: MutableState<ChatAction>,
    chatEverOpened: MutableState<Boolean>,
    exploreEverOpened: MutableState<Boolean>,
    settingsEverOpened: MutableState<Boolean>,
    selectedTab: MutableIntState,
    characterId: String?,
) {
    // This differs from openNewChatForCharacter only in passing true for isSecret.
    chatAction.value = ChatAction.NewChat(true, characterId)
    selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, 1)
}

/** Start a fresh chat defaulted to a whole [castIds] pack and switch to the
 *  Chat tab. */
private fun openNewChatForCast(
    chatAction: MutableState<ChatAction>,
    chatEverOpened: MutableState<Boolean>,
    exploreEverOpened: MutableState<Boolean>,
    settingsEverOpened: MutableState<Boolean>,
    selectedTab: MutableIntState,
    castIds: List<String>,
) {
    // Only castIds is passed by name; the character argument keeps its default.
    chatAction.value = ChatAction.NewChat(false, castIds = castIds)
    selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, 1)
}

/** Resume [meta] in the Chat tab. */
private fun openRecentChat(
    chatAction: MutableState<ChatAction>,
    chatEverOpened: MutableState<Boolean>,
    exploreEverOpened: MutableState<Boolean>,
    settingsEverOpened: MutableState<Boolean>,
    selectedTab: MutableIntState,
    meta: ChatSessionMeta,
) {
    chatAction.value = ChatAction.OpenRecent(meta)
    selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, 1)
}

/** Open the Explore tab focused on [cardId]. */
private fun openExploreCard(
    exploreCardAction: MutableState<String>,
    chatEverOpened: MutableState<Boolean>,
    exploreEverOpened: MutableState<Boolean>,
    settingsEverOpened: MutableState<Boolean>,
    selectedTab: MutableIntState,
    cardId: String,
) {
    // The card id is stored before Explore (tab 2) is selected.
    exploreCardAction.value = cardId
    selectTab(chatEverOpened, exploreEverOpened, settingsEverOpened, selectedTab, 2)
}
