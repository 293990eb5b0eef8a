package chat.noko.ui.motion

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.flow.collectLatest

/**
 * AI streaming reveal.
 *
 * This reveals whatever text has currently arrived at a STEADY character rate instead of dumping each
 * pushed chunk at once. The typing speed is eased toward the rate that would drain the remaining text in
 * [STREAM_DRAIN_MS] rather than reassigned each frame, so the motion changes smoothly as pushes arrive.
 * When the text catches up it waits idle for the next push (no animation loop).
 */
@Composable
fun rememberStreamingReveal(text: String): String {
    // The text that streams onto the screen. Driven ENTIRELY by the reveal loop; the source text is read
    // through `latestText`, so a new push does not restart the effect.
    var displayed by remember { mutableStateOf("") }
    val latestText by rememberUpdatedState(text)

    // Keyed on Unit so position and speed survive new pushes; the text is read via latestText
    // instead.
    LaunchedEffect(Unit) {
        var position = 0f // chars revealed (fractional)
        var speed = 0f // chars/ms, smoothed toward the desired rate

        // Re-collect whenever the source changes. A reset shortens the text → snap to it; otherwise keep
        // animating toward the larger target.
        snapshotFlow { latestText }.collectLatest { target ->
            val targetLength = target.length
            // Text shrank below the revealed position (a reset), so snap back rather than animate
            // backwards.
            if (position > targetLength) {
                position = targetLength.toFloat()
                displayed = target
            }
            // Zero marks the first frame of this span, which assumes a 16 ms step instead of
            // measuring a gap across the idle time.
            var lastFrameMs = 0L // per-span frame clock
            var renderedEnd = displayed.length
            while (position < targetLength) {
                withFrameMillis { frameMs ->
                    val dt =
                        if (lastFrameMs == 0L) 16f else (frameMs - lastFrameMs).toFloat()
                    lastFrameMs = frameMs
                    val lag = targetLength - position
                    // Example: 260 chars behind gives 0.5 chars/ms, draining in about 520 ms at
                    // the current lag.
                    val desiredSpeed = lag / STREAM_DRAIN_MS
                    // Ease toward the desired rate instead of reassigning it, so the speed rises/falls
                    // smoothly. The coerceAtMost keeps a large frame dt (long pause / app resume) from
                    // overshooting.
                    speed += (desiredSpeed - speed) * (STREAM_SPEED_EASE * (dt / 16f)).coerceAtMost(1f)
                    // Capped so a fast speed never reveals past the arrived text.
                    position = (position + speed * dt).coerceAtMost(targetLength.toFloat())
                    // The eased speed only nears the end, so the last character is shown once less
                    // than one remains.
                    if (targetLength - position < 1f) position = targetLength.toFloat()
                    val end = position.toInt()
                    // Only publish a new substring when a whole character is crossed, avoiding
                    // recomposition on fractional steps.
                    if (end != renderedEnd) {
                        renderedEnd = end
                        displayed = target.substring(0, end)
                    }
                }
            }
            // Caught up to this push → idle here until the next `latestText` push.
        }
    }

    // Snap instantly if the text SHRANK below what we revealed (regenerate/reset).
    return if (displayed.length > text.length) text else displayed
}

/** Target ms to fully drain the text that has arrived. */
private const val STREAM_DRAIN_MS = 520f

/** Per-16ms blend factor for easing the reveal speed toward the desired rate. */
private const val STREAM_SPEED_EASE = 0.12f
