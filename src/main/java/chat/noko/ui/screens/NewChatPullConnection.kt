package chat.noko.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import chat.noko.ui.motion.animateNewChatPullRelease
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Pull-past-top → new chat gesture.
 *
 * - Over-scroll that the list leaves unconsumed at its top grows the pull piece with the finger.
 * - Reaching [thresholdPx] arms the gesture ([onArmed]); releasing while armed fires [onTrigger].
 * - Once content has really scrolled during a gesture, over-scroll is left to the list until
 *   the next fling.
 * - Reduced motion: on release the piece drops to rest at once instead of animating.
 */
internal class NewChatPullConnection(
    private val enabled: () -> Boolean,
    private val thresholdPx: () -> Float,
    private val reduceMotion: () -> Boolean,
    private val onArmed: () -> Unit,
    private val onTrigger: () -> Unit,
    /** Fill-fraction micro-ticks in [0.2, 0.6], fired each time the pull crosses a sixth of the
     *  threshold without changing the arm state.
     */
    private val onDetent: (progress: Float) -> Unit = {},
) : NestedScrollConnection {
    /** Current height of the pull piece, in pixels. */
    var pullPx by mutableFloatStateOf(0f)
        private set

    /** True while the pull is at or beyond the threshold. */
    var armed: Boolean by mutableStateOf(false)
        private set

    /** Content scrolled this gesture → the list must be trusted as moving; over-scroll is inert. */
    private var gestureScrolled = false

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Flings and programmatic scrolls never move the piece.
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        // Pull already extended and the finger moves back up → shrink the piece before the list scrolls.
        if (available.y < 0f && pullPx > 0f) {
            // Consumes no more than the current height, and the rest passes on to the list.
            val take = minOf(-available.y, pullPx)
            dragTo(pullPx - take)
            return Offset(0f, -take)
        }
        return Offset.Zero
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        // Real content scrolled while no pull is showing → the list is moving; leave over-scroll alone.
        if (abs(consumed.y) > 0.5f && pullPx <= 0f) {
            gestureScrolled = true
            return Offset.Zero
        }
        // List at its top is pulled further and nothing consumed it → reveal the piece.
        if (!(available.y > 0f && !gestureScrolled)) return Offset.Zero
        if (!enabled()) return Offset.Zero
        dragTo(pullPx + available.y) // available.y > 0 here (finger moving down), so the piece grows.
        return Offset(0f, available.y)
    }

    /** Move the piece to [value]; fire a progress tick when the fill crosses a 1/6 step of the
     *  threshold, unless the move also changed the arm state. */
    private fun dragTo(value: Float) {
        val prev = pullPx
        val wasArmed = armed
        update(value)
        // An arm-state change gets no progress tick.
        if (armed != wasArmed) return
        val step = thresholdPx() / 6f
        // A zero or negative threshold would divide by zero below, so ticks are skipped.
        if (step <= 0f) return
        // Integer step indices compare which sixth-band each height falls in. With a 120px
        // threshold the step is 20px, so moving from 39px to 41px crosses band 1 to band 2 and
        // ticks once.
        if ((pullPx / step).toInt() != (prev / step).toInt()) {
            val progress = (pullPx / thresholdPx()).coerceIn(0f, 1f)
            // Maps the fill onto [0.2, 0.6].
            onDetent(0.2f + 0.40000004f * progress)
        }
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        // Cleared on every fling so the next gesture can pull again, even when no piece is
        // showing.
        gestureScrolled = false
        if (pullPx <= 0f) return Velocity.Zero
        // Trigger uses the arm state at release, before the height is reset, so the flag must be
        // read first.
        if (armed) onTrigger() // fires BEFORE the settle animation — the panel never waits on it.
        if (reduceMotion()) {
            // Reduced motion: no animation frames, just reset the pull state.
            update(0f)
            // Returning the whole velocity keeps the list from flinging after a pull.
            return available
        }
        // Animate the piece back to rest from its current height.
        val settle = { v: Float -> update(v) }
        animateNewChatPullRelease(pullPx, settle)
        return available
    }

    private fun update(value: Float) {
        // Height never goes below zero, so shrinking past rest stops at zero.
        pullPx = value.coerceAtLeast(0f)
        val nowArmed = pullPx >= thresholdPx()
        // onArmed fires only on the false-to-true edge, not on each frame spent past the
        // threshold.
        if (nowArmed && !armed) onArmed()
        armed = nowArmed
    }
}
