package chat.noko.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import chat.noko.ui.components.LocalBackLabel
import chat.noko.ui.motion.NokoPaneMotion
import chat.noko.ui.theme.nokoSubtleDividerColor

@Composable
private fun AnimatedVisibilityScope.SettingsDetailPane(
    detail: SettingsRoute?,
    lastDetail: MutableState<SettingsRoute?>,
    stack: SnapshotStateList<SettingsRoute>,
    renderRoute: @Composable (SettingsRoute, Boolean) -> Unit,
) {
    Row(Modifier.fillMaxSize()) {
        VerticalDivider(color = nokoSubtleDividerColor())
        // Take the remaining width beside the divider, at full height.
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // Fall back to the last shown detail route when there is no current one.
            val shown = detail ?: lastDetail.value
            // With neither a current nor a last detail, the pane stays empty beside the divider.
            shown?.let { route ->
                // The label for this detail is the route behind it on the stack (the
                // route we return to).
                val behind = stack.getOrNull(stack.lastIndex - 1)
                // With fewer than two routes on the stack, behind is null, so backLabelFor
                // receives null.
                CompositionLocalProvider(LocalBackLabel provides backLabelFor(behind)) {
                    // The fallback route from lastDetail is also rendered as current.
                    renderRoute(route, /* isCurrent = */ true)
                }
            }
        }
    }
}

/**
 * Horizontal offset of a pane slot: during a predictive back gesture the participant
 * stays in place and other panes are parked at the pane width; otherwise parked panes
 * sit at the pane width and the rest follow the pane motion.
 */
private fun Density.settingsPaneOffset(
    settingsPredictiveActive: Boolean,
    predictiveParticipant: Boolean,
    widthPx: Int,
    paneMotion: NokoPaneMotion,
    slot: Int,
    paneSlots: SettingsPaneSlots,
): IntOffset {
    // Predictive checks come first, so during a back gesture paneParked and the motion offset are
    // never consulted.
    val parkedOffset = when {
        settingsPredictiveActive && predictiveParticipant -> 0
        settingsPredictiveActive -> widthPx
        paneMotion.paneParked(slot, paneSlots.selectedSlot) -> widthPx
        else -> paneMotion.offsetPx(paneSlots.position(slot), widthPx)
    }

    // Panes only ever shift horizontally.
    return IntOffset(
        x = parkedOffset,
        y = 0,
    )
}

private fun GraphicsLayerScope.settingsPaneGraphics(
    settingsPredictiveActive: Boolean,
    predictiveParticipant: Boolean,
    paneMotion: NokoPaneMotion,
    slot: Int,
) {
    // During a predictive gesture the pane motion is skipped: non-participants are hidden with
    // alpha 0 and scale is held at 1.
    if (settingsPredictiveActive) {
        alpha = if (predictiveParticipant) 1f else 0f
        scaleX = 1f
        scaleY = 1f
    } else {
        paneMotion.applyTo(this, slot)
    }
}

@Composable
private fun SettingsPaneContent(
    renderRoute: @Composable (SettingsRoute, Boolean) -> Unit,
    shown: SettingsPaneTarget,
    isCurrent: Boolean,
) {
    renderRoute(shown.route, isCurrent)
}
