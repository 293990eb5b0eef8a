@file:JvmName("NokoPaneMotionKt")

package chat.noko.ui.motion

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

/**
 * Alpha + horizontal position for a multi-pane surface, built on the shared fade-through
 * curve. Animates the selected pane in and others out, and the pane strip's horizontal offset
 * toward [targetPosition] (a caller-maintained fractional pane position; animated here by the
 * `spatial` token).
 */
@Composable
fun rememberNokoPaneMotion(
    selectedPane: Int,
    targetPosition: Float,
    paneCount: Int,
    chatPane: Int = -1,
    overlapFades: Boolean = false,
): NokoPaneMotion {
    val motion = LocalNokoMotion.current
    // Keyed only on the layout shape, so changes to selectedPane or targetPosition reuse this
    // instance and animate rather than reset; a new key rebuilds it at the current values with no
    // animation.
    val pane = remember(paneCount, chatPane, overlapFades) {
        NokoPaneMotion(selectedPane, targetPosition, paneCount, chatPane, overlapFades)
    }

    // Two separate effects let the fade and the slide restart on their own; changing only the
    // position never interrupts a running fade.
    LaunchedEffect(selectedPane, motion) { pane.animatePaneTo(selectedPane, motion) }
    LaunchedEffect(targetPosition, motion) { pane.animatePositionTo(targetPosition, motion) }

    return pane
}
