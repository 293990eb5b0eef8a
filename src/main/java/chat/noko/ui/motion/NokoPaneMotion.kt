package chat.noko.ui.motion

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.roundToInt

/**
 * Position + fade for a horizontal multi-pane layout that moves between panes by sliding a
 * translation rather than resizing. The horizontal [position] Animatable is animated under the
 * `spatial` token and the per-pane alpha is delegated to the shared fade-through curve.
 * Driven by a remembered [rememberNokoPaneMotion].
 *
 * @param paneCount number of panes.
 * @param chatPane pane index handed to the fade-through curve as its chat pane.
 * @param overlapFades whether the fade-through curve overlaps its fades.
 */
@Stable
class NokoPaneMotion(
    initialPane: Int,
    initialPosition: Float,
    paneCount: Int,
    chatPane: Int,
    overlapFades: Boolean,
) {
    /** The shared fade-through pane-alpha curve. */
    private val fade = PaneFadeThrough(initialPane, paneCount, chatPane, overlapFades)

    /**
     * Starts at the caller's position so the first frame needs no snap; only animatePositionTo and
     * snapTo move it afterwards.
     */
    private val axis = Animatable(initialPosition)

    /** Current pane position (fractional index). */
    val position: Float get() = axis.value

    /** Current pane alpha. */
    fun paneAlpha(pane: Int): Float = fade.paneAlpha(pane)

    /** Whether [pane] is parked while [selectedPane] is selected. */
    fun paneParked(pane: Int, selectedPane: Int): Boolean = fade.paneParked(pane, selectedPane)

    /** Hide [pane] instantly. */
    fun hide(pane: Int) = fade.hide(pane)

    /** Apply the fade state of [pane] to a graphics layer. */
    fun applyTo(scope: GraphicsLayerScope, pane: Int) = fade.applyTo(scope, pane)

    /** Pixel offset for the content at a given pane position, using the slide distance
     *  (container width ÷ 8). The current position gives 0; ±1 slides one full slide-distance. */
    fun offsetPx(panePosition: Float, widthPx: Int): Int =
        ((panePosition - axis.value) * widthPx / 8f).roundToInt()

    /** Drive the fade-through toward [pane] (`effects` and `spatial` tokens). */
    internal suspend fun animatePaneTo(pane: Int, motion: NokoMotion) =
        fade.animateTo(pane, motion.effects(), motion.spatial())

    /** Drive the horizontal position toward [target] (`spatial` token). */
    internal suspend fun animatePositionTo(target: Float, motion: NokoMotion) {
        // Suspends until the target is reached or the call is cancelled; a newer target in the
        // calling effect cancels this one mid-flight, and Animatable carries the current velocity
        // into the next animation.
        axis.animateTo(target, motion.spatial())
    }

    /** Jump straight to state. */
    suspend fun snapTo(pane: Int, targetPosition: Float) {
        // Position and fade are set in sequence, not together; a frame may see the new position
        // with the old pane alpha until the fade snap runs.
        axis.snapTo(targetPosition)
        fade.snapTo(pane)
    }
}
