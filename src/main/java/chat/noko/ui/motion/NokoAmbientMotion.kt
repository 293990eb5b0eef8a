/*
 * Supplies looping float States for ambient animations. Every public helper here except
 * rememberTypingDotsMotion fixes a range, duration, easing and repeat mode, then delegates to
 * rememberLoopFloat. rememberLoopFloat returns an infinite-transition value, or a constant resting
 * value when LocalNokoMotion reports reduced motion or the caller passes false.
 * rememberTypingDotsMotion builds its own transition, with one alpha and one vertical-offset
 * animation per dot, staggered by index.
 */
package chat.noko.ui.motion

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState

/**
 * The reduced value is what callers see whenever motion is off, so it doubles as the resting pose
 * of each animation.
 */
@Composable
private fun rememberLoopFloat(
    label: String,
    initial: Float,
    target: Float,
    reduced: Float,
    durationMillis: Int,
    delayMillis: Int = 0,
    easing: Easing = LinearEasing,
    repeatMode: RepeatMode = RepeatMode.Restart,
    animate: Boolean = true,
): State<Float> {
    val motion = LocalNokoMotion.current

    // Toggling reduced or animate changes which branch composes. Turning animation back on
    // therefore creates a fresh transition that starts again from initial.
    return if (motion.reduced || !animate) {
        // rememberUpdatedState only wraps the constant in a State, so both branches share one
        // return type.
        rememberUpdatedState(reduced)
    } else {
        val transition = rememberInfiniteTransition(label = label)
        transition.animateFloat(
            initialValue = initial,
            targetValue = target,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = durationMillis,
                    delayMillis = delayMillis,
                    easing = easing,
                ),
                repeatMode = repeatMode,
            ),
            label = label,
        )
    }
}

@Composable
fun rememberTypingDotsMotion(count: Int, active: Boolean = true): List<NokoTypingDotMotion> {
    val motion = LocalNokoMotion.current

    // Each of the count dots is held fully opaque at offset 0. Because this branch composes
    // different calls than the animated one, re-enabling restarts the stagger.
    if (motion.reduced || !active) {
        return List(count) {
            NokoTypingDotMotion(
                alpha = rememberUpdatedState(1f),
                offsetY = rememberUpdatedState(0f),
            )
        }
    }

    val infiniteTransition = rememberInfiniteTransition(label = "typing")
    // Each dot runs 500 ms each way, reversing, delayed by index × 180 ms. Three dots therefore
    // start at 0, 180 and 360 ms. Alpha moves from 0.3 to 1.0 while offsetY moves from 0 to -4.
    return List(count) { index ->
        NokoTypingDotMotion(
            alpha = infiniteTransition.animateFloat(
                initialValue = 0.3f,
                targetValue = 1.0f,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = 500,
                        easing = FastOutSlowInEasing,
                    ),
                    repeatMode = RepeatMode.Reverse,
                    initialStartOffset = StartOffset(index * 180),
                ),
                label = "typing_alpha_$index",
            ),
            offsetY = infiniteTransition.animateFloat(
                initialValue = 0f,
                targetValue = -4f,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = 500,
                        easing = FastOutSlowInEasing,
                    ),
                    repeatMode = RepeatMode.Reverse,
                    initialStartOffset = StartOffset(index * 180),
                ),
                label = "typing_offset_$index",
            ),
        )
    }
}

/**
 * Breathes between 0.55 and 1.0 over 700 ms each way. The resting value equals the peak, so with
 * motion off the pulse stays fully on.
 */
@Composable
fun rememberReasoningPulse(active: Boolean): State<Float> =
    rememberLoopFloat(
        label = "reasoning_pulse",
        initial = 0.55f,
        target = 1.0f,
        reduced = 1.0f,
        durationMillis = 700,
        easing = FastOutSlowInEasing,
        repeatMode = RepeatMode.Reverse,
        animate = active,
    )

/**
 * Ramps from 0 to 1 over 90 s and restarts at 0 rather than reversing. It rests at 0.
 */
@Composable
fun rememberStarFieldRotation(active: Boolean = true): State<Float> =
    rememberLoopFloat(
        label = "starfield",
        initial = 0f,
        target = 1f,
        reduced = 0f,
        durationMillis = 90_000,
        animate = active,
    )

/**
 * The suffix on label keeps it distinct from rememberSparklePhase when both are given the same
 * name. The value swings from -1 to 1 over 2.6 s each way and rests at the midpoint 0.
 */
@Composable
fun rememberSparkleBob(label: String, active: Boolean = true): State<Float> =
    rememberLoopFloat(
        label = "${label}Bob",
        initial = -1f,
        target = 1f,
        reduced = 0f,
        durationMillis = 2600,
        easing = FastOutSlowInEasing,
        repeatMode = RepeatMode.Reverse,
        animate = active,
    )

/**
 * A 9 s restarting ramp from 0 to 1 that rests at its midpoint, 0.5.
 */
@Composable
fun rememberSparklePhase(label: String, active: Boolean = true): State<Float> =
    rememberLoopFloat(
        label = "${label}Phase",
        initial = 0f,
        target = 1f,
        reduced = 0.5f,
        durationMillis = 9000,
        animate = active,
    )

/**
 * The same restarting 0-to-1 ramp as the star field, but over 240 s.
 */
@Composable
fun rememberStarTrailsRotation(active: Boolean = true): State<Float> =
    rememberLoopFloat(
        label = "starTrails",
        initial = 0f,
        target = 1f,
        reduced = 0f,
        durationMillis = 240_000,
        animate = active,
    )

/**
 * A 2.8 s restarting sweep from 0 to 1 that rests at 0.5.
 */
@Composable
fun rememberHeadlineShimmer(active: Boolean = true): State<Float> =
    rememberLoopFloat(
        label = "headlineShimmer",
        initial = 0f,
        target = 1f,
        reduced = 0.5f,
        durationMillis = 2800,
        animate = active,
    )
