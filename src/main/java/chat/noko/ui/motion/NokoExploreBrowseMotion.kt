/*
 * Runs an animated content swap: fade out, apply the change, wait one frame, synchronize, then pop
 * and fade back in together. Each new swap cancels and joins the previous job first, so only one
 * sequence drives the two animatables at a time. Reduced motion skips animation but keeps the
 * apply, frame, synchronize order.
 */
package chat.noko.ui.motion

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Stable
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Stable
internal class NokoExploreBrowseMotion {
    val fade = Animatable(1f)
    val pop = Animatable(1f)
    private var swapJob: Job? = null

    fun swap(
        scope: CoroutineScope,
        specs: NokoExploreBrowseSpecs,
        apply: () -> Unit,
        synchronize: suspend () -> Unit,
    ) {
        val previous = swapJob
        swapJob = scope.launch {
            // Joining lets the previous job's finally block restore both values to 1 before this
            // swap animates them.
            previous?.cancelAndJoin()
            if (specs.reduced) {
                apply()
                // Waiting one frame lets the applied change be drawn before synchronize runs.
                withFrameNanos {}
                synchronize()
                return@launch
            }

            try {
                fade.animateTo(0f, specs.fadeOut)
                apply()
                withFrameNanos {}
                synchronize()

                pop.snapTo(0f)
                // Pop grows from 0 while fade rises to 1; the scope returns only when both
                // animations finish.
                coroutineScope {
                    launch { pop.animateTo(1f, specs.popIn) }
                    fade.animateTo(1f, specs.fadeIn)
                }
            } finally {
                // Leave the content fully visible even if the swap was interrupted.
                if (fade.value < 1f || pop.value < 1f) {
                    // Snapping to 1 must still run while this job is being cancelled.
                    withContext(NonCancellable) {
                        fade.snapTo(1f)
                        pop.snapTo(1f)
                    }
                }
            }
        }
    }
}
