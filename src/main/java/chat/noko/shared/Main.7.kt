package chat.noko.shared

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import chat.noko.ui.ChatAction
import chat.noko.ui.motion.NokoPaneMotion
import chat.noko.ui.theme.nokoSubtleDividerColor

@Suppress("UNCHECKED_CAST")
@Composable
private fun AnimatedVisibilityScope.tabShellChatPane(
    chatContent: @Composable (isActive: Boolean) -> Unit,
) {
        // Divider on the left, chat filling the remaining width.
        Row(Modifier.fillMaxSize()) {
            VerticalDivider(color = nokoSubtleDividerColor())
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Always active here, unlike tabShellChatContent.
                chatContent(true)
            }
        }
}

private fun Density.tabShellHomeOffset(
    paneMotion: NokoPaneMotion,
    widthPx: Int,
): IntOffset {
    return IntOffset(paneMotion.offsetPx(0f, widthPx), 0)
}

private fun GraphicsLayerScope.tabShellHomeLayer(
    paneMotion: NokoPaneMotion,
) {
    // Pane indices are 0 home, 1 chat and 2 tertiary, and must match those used by the offset
    // functions.
    paneMotion.applyTo(this, 0)
}

@Suppress("UNCHECKED_CAST")
@Composable
private fun tabShellHomeContent(
    homeContent: @Composable (tabShellActive: Boolean, showShellBottomNav: Boolean) -> Unit,
    isWideLayout: Boolean,
) {
        chat.noko.ui.components.PaneFocusRelease()
        // Home never reports the shell as active, and shows the bottom nav only on narrow layouts.
        homeContent(false, !isWideLayout)
}

private fun Density.tabShellChatOffset(
    paneMotion: NokoPaneMotion,
    widthPx: Int,
    selectedTab: MutableIntState,
): IntOffset {
    // A parked pane is pushed a full screen width to the right.
    val x = if (paneMotion.paneParked(1, nokoTabShellLambda1(selectedTab))) {
        widthPx
    } else {
        paneMotion.offsetPx(1f, widthPx)
    }
    return IntOffset(x, 0)
}

private fun GraphicsLayerScope.tabShellChatLayer(
    paneMotion: NokoPaneMotion,
) {
    paneMotion.applyTo(this, 1)
}

@Suppress("UNCHECKED_CAST")
@Composable
private fun tabShellChatContent(
    chatContent: @Composable (tabShellActive: Boolean) -> Unit,
    selectedTab: MutableIntState,
) {
        chat.noko.ui.components.PaneFocusRelease()
        // Chat counts as active only while tab 1 is selected.
        chatContent(nokoTabShellLambda1(selectedTab) == 1)
}

private fun Density.tabShellTertiaryOffset(
    paneMotion: NokoPaneMotion,
    widthPx: Int,
    selectedTab: MutableIntState,
): IntOffset {
    // Unlike the chat pane, this pane gets no slide offset: it sits at 0 unless parked, then a
    // full width to the right.
    val x = if (paneMotion.paneParked(2, nokoTabShellLambda1(selectedTab))) widthPx else 0
    return IntOffset(x, 0)
}

private fun GraphicsLayerScope.tabShellTertiaryLayer(
    paneMotion: NokoPaneMotion,
) {
    paneMotion.applyTo(this, 2)
}

private fun tabShellOnNewChat(
    chatAction: MutableState<ChatAction?>,
    selectedTab: MutableIntState,
    characterId: String,
) {
    // The new-chat action is stored before the tab switches to 1, so it is already set when the
    // chat pane becomes active.
    nokoTabShellLambda5(chatAction, ChatAction.NewChat(false, characterId))
    nokoTabShellLambda2(selectedTab, 1)
}
