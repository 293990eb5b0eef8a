/*
 * Holds the state of a predictive back gesture as Compose state, so readers recompose on each
 * change. The gesture feeds drag progress through update. It then ends in one of three ways:
 * finish animates progress and completion to 1 together, cancel animates progress back to 0 and
 * clears the flags, and reset clears everything at once. In reduced mode nothing animates:
 * progress stays 0, and finish jumps completion straight to 1.
 */
package chat.noko.ui.motion

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Stable
class PredictiveBackState(
    internal val commitDurationMillis: Int,
    val reduced: Boolean,
) {

    var progress: Float by mutableFloatStateOf(0f)
        internal set

    internal var edge: PredictiveBackEdge by mutableStateOf(PredictiveBackEdge.LEFT)

    var inProgress: Boolean by mutableStateOf(false)
        internal set

    var completion: Float by mutableFloatStateOf(0f)
        internal set

    // Stays active while a gesture runs or any animation value has not settled back to zero.
    val active: Boolean
        get() = inProgress || progress > 0f || completion > 0f

    internal fun update(progress: Float, edge: PredictiveBackEdge) {
        this.edge = edge
        // Clamped to 0..1, so 1.4 becomes 1; in reduced mode any input is stored as 0.
        this.progress = if (reduced) 0f else progress.coerceIn(0f, 1f)
        inProgress = true
    }

    internal suspend fun finish() {
        // Set here as well because finish can run without any earlier update call.
        inProgress = true
        if (reduced) {
            progress = 0f
            completion = 1f
            return
        }
        // coroutineScope waits for both animations, so finish returns only once progress and
        // completion have both reached 1.
        coroutineScope {
            launch {
                animate(
                    initialValue = progress,
                    targetValue = 1f,
                    animationSpec = tween(
                        commitDurationMillis,
                        easing = PredictiveBackCommitEasing,
                    ),
                ) { value, _ -> progress = value }
            }
            // Completion always starts from 0, whatever its current value is.
            animate(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = tween(
                    commitDurationMillis,
                    easing = PredictiveBackCommitEasing,
                ),
            ) { value, _ -> completion = value }
        }
    }

    internal suspend fun cancel() {
        if (reduced) {
            reset()
            return
        }
        // Uses a fixed 120 ms rather than commitDurationMillis; the flags clear only after this
        // returns, so active stays true throughout.
        animate(initialValue = progress, targetValue = 0f, animationSpec = tween(durationMillis = 120)) { value, _ ->
            progress = value
        }
        completion = 0f
        inProgress = false
    }

    internal fun reset() {
        progress = 0f
        completion = 0f
        inProgress = false
    }
}
