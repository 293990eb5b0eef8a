package chat.noko.ui.motion

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
internal fun rememberPredictiveBackState(commitDurationMillis: Int = 180): PredictiveBackState {
    val reduced = LocalNokoMotion.current.reduced
    // Keyed on both inputs, so changing the duration or the reduced-motion flag builds a fresh
    // state and drops any gesture progress in flight.
    return remember(commitDurationMillis, reduced) {
        PredictiveBackState(commitDurationMillis, reduced)
    }
}

/**
 * Easing applied to the raw gesture progress before it drives the layer
 * transforms (`0f` = resting, `1f` = fully back-gestured).
 */
private val PredictiveBackEasing = CubicBezierEasing(0f, 0f, 0f, 1f)

/**
 * Easing for the commit animation that runs once the back gesture is released.
 */
internal val PredictiveBackCommitEasing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

/**
 * Progress is clamped to 0..1 first, so the transforms never overshoot the resting or fully
 * gestured pose.
 */
private fun PredictiveBackState.easedProgress(): Float = PredictiveBackEasing.transform(progress.coerceIn(0f, 1f))

/**
 * Exit (back-source) layer: while the gesture is tracked the surface scales
 * down, slides toward the left edge when the gesture comes from there, clips to
 * rounded corners, and fades out as the commit completes.
 */
@Composable
internal fun Modifier.predictiveBackExit(
    state: PredictiveBackState,
    enabled: Boolean = true,
): Modifier {
    // With reduced motion the modifier chain is returned untouched, so no layer or background is
    // added.
    if (!enabled || state.reduced) {
        return this
    }
    val exitShape = RoundedCornerShape(28.dp)
    val exitBackground = MaterialTheme.colorScheme.background
    val density = LocalDensity.current
    val slidePx = with(density) { 8.dp.toPx() }
    // The block is remembered so the same lambda is reused across recompositions unless the state,
    // slide distance or shape changes.
    val layerBlock = remember<GraphicsLayerScope.() -> Unit>(state, slidePx, exitShape) {
        {
            val p = state.easedProgress()
            val completion = state.completion
            // At full progress the surface is scaled to 0.9, for example.
            val scale = 1f - 0.10f * p
            // A twentieth of the width, minus the edge gap, scaled by the gesture progress
            val shift = (size.width / 20f - slidePx).coerceAtLeast(0f) * p
            this.scaleX = scale
            this.scaleY = scale
            translationX = if (state.edge == PredictiveBackEdge.LEFT) shift else 0f
            // Fade follows the commit, not the gesture, so dragging alone never hides the surface.
            this.alpha = 1f - completion
            this.transformOrigin = TransformOrigin.Center
            shape = exitShape
            // At rest nothing is clipped
            clip = p > 0f
        }
    }
    return this
        .graphicsLayer(layerBlock)
        .background(exitBackground)
}

/**
 * Enter (destination) layer: at rest it stays at identity; while the gesture
 * is in progress the destination scales down slightly, starts shifted to the
 * left by a fixed offset and partly transparent, and settles as the commit
 * completes.
 */
@Composable
internal fun Modifier.predictiveBackEnter(state: PredictiveBackState, enabled: Boolean = true): Modifier {
    if (!enabled || state.reduced) {
        return this
    }
    val density = LocalDensity.current
    val slidePx = with(density) { 96.dp.toPx() }
    val layerBlock = remember<GraphicsLayerScope.() -> Unit>(state, slidePx) {
        {
            // Identity values are reapplied explicitly so nothing is left over from the last
            // gesture.
            if (!state.inProgress) {
                this.scaleX = 1f
                this.scaleY = 1f
                this.translationX = 0f
                this.alpha = 1f
            } else {
                val p = state.easedProgress()
                val completion = state.completion
                // Scale returns to 1 as the commit completes, e.g. 0.95 at full progress and half
                // completion.
                val scale = 1f - 0.10f * p * (1f - completion)
                this.scaleX = scale
                this.scaleY = scale
                // Fixed offset that shrinks to zero as the commit completes
                this.translationX = -slidePx * (1f - completion)
                // Fades in from 0.55 to full opacity over the commit
                this.alpha = 0.55f + 0.45f * completion
            }
            this.transformOrigin = TransformOrigin.Center
        }
    }
    return this.graphicsLayer(layerBlock)
}
