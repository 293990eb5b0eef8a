package chat.noko.ui.motion

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Fraction of the fade spent fading the outgoing pane out.
private const val TabOutEndFrac = 0.35f

// Scale the incoming pane pops in from when nothing of it is visible yet.
private const val PaneFadeScale = 0.92f

/**
 * Fade-through between panes. Alpha and pop-in are driven as animation state, and a new target
 * re-anchors every pane at its current on-screen alpha so a transition can be retargeted
 * mid-flight.
 */
@Stable
class PaneFadeThrough(
    initialPane: Int,
    private val paneCount: Int,
    private val chatPane: Int,
    private val overlapFades: Boolean,
) {
    internal val tabFade = Animatable(1f)
    internal val popIn = Animatable(1f)
    internal val paneAlphaStart = FloatArray(paneCount)

    var fadeFrom by mutableIntStateOf(initialPane)
        internal set
    var fadeTo by mutableIntStateOf(initialPane)
        internal set
    internal var popFromScale by mutableFloatStateOf(PaneFadeScale)

    fun paneAlpha(pane: Int): Float {
        val start = paneAlphaStart[pane]
        // Changes involving the chat pane (or with overlapFades) fade the incoming pane in over the
        // whole fade. Other changes fade the outgoing pane out first, then fade the incoming one in.
        return if (pane == fadeTo) {
            val phase = if (overlapFades || fadeFrom == chatPane || fadeTo == chatPane) {
                tabFade.value
            } else {
                ((tabFade.value - TabOutEndFrac) / 0.65f).coerceIn(0f, 1f)
            }
            start + (1f - start) * phase
        } else {
            // Panes other than fadeTo reach zero once tabFade passes 0.35, even when the incoming
            // pane fades over the whole span.
            start * (1f - (tabFade.value / TabOutEndFrac).coerceIn(0f, 1f))
        }
    }

    fun applyTo(scope: GraphicsLayerScope, pane: Int) {
        scope.alpha = paneAlpha(pane)
        if (pane == fadeTo) {
            // The incoming page scales back up from popFromScale. Only the active target is scaled.
            val s = popFromScale + (1f - popFromScale) * popIn.value
            scope.scaleX = s
            scope.scaleY = s
        }
    }

    /**
     * The 0.001 threshold treats a pane faded out through float rounding as fully hidden.
     */
    fun paneParked(pane: Int, selectedPane: Int): Boolean =
        selectedPane != pane && fadeTo != pane && paneAlpha(pane) <= 0.001f

    fun hide(pane: Int) {
        // Takes effect on the next retarget or while the pane is not fadeTo.
        paneAlphaStart[pane] = 0f
    }

    /**
     * Reanchor the fade at the CURRENT on-screen alpha of every pane, then make [pane] the new
     * fade target.
     */
    internal fun retarget(pane: Int) {
        // Every anchor is read before fadeTo changes, so a pane caught mid-fade keeps its
        // on-screen alpha instead of jumping.
        for (i in 0 until paneCount) paneAlphaStart[i] = paneAlpha(i)
        // Only pop in from a smaller page when the target is not already visible.
        popFromScale = if (paneAlphaStart[pane] > 0.01f) 1f else PaneFadeScale
        fadeFrom = fadeTo
        fadeTo = pane
    }

    suspend fun animateTo(pane: Int, fadeSpec: FiniteAnimationSpec<Float>, popSpec: FiniteAnimationSpec<Float>) {
        // Repeating the current target skips the snaps, so a running transition continues from
        // where it is rather than restarting.
        if (pane != fadeTo) {
            retarget(pane)
            tabFade.snapTo(0f)
            popIn.snapTo(0f)
        }
        // Returns only when both animations finish; popIn runs alongside tabFade in a child
        // coroutine.
        coroutineScope {
            launch { popIn.animateTo(1f, popSpec) }
            tabFade.animateTo(1f, fadeSpec)
        }
    }

    suspend fun snapTo(pane: Int) {
        // Only the target keeps alpha 1, every other pane is anchored at 0.
        for (i in 0 until paneCount) paneAlphaStart[i] = if (i == pane) 1f else 0f
        fadeFrom = pane
        fadeTo = pane
        popFromScale = 1f
        tabFade.snapTo(1f)
        popIn.snapTo(1f)
    }
}
