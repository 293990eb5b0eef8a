/*
 * Builds the app's Compose enter, exit and content transitions from a NokoMotion, using its
 * effects and spatial specs and its reduced flag. Extension functions turn those specs into fades,
 * horizontal shared-axis slides, scale-ins and resize specs. The composable helpers read
 * LocalNokoMotion and remember transition lambdas for AnimatedContent. Where reduced is checked
 * directly, timed tweens are replaced with snap.
 */
package chat.noko.ui.motion

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntOffset

@Composable
fun motionFadeIn(): EnterTransition = LocalNokoMotion.current.fadeIn()

@Composable
fun motionFadeOut(): ExitTransition = LocalNokoMotion.current.fadeOut()

fun NokoMotion.fadeIn(speed: NokoMotionSpeed = NokoMotionSpeed.DEFAULT): EnterTransition =
    androidx.compose.animation.fadeIn(effects(speed))

fun NokoMotion.fadeOut(speed: NokoMotionSpeed = NokoMotionSpeed.DEFAULT): ExitTransition =
    androidx.compose.animation.fadeOut(effects(speed))

/**
 * Slide distance is the full width divided by distanceDivisor, which must be nonzero. At width 800
 * and the default 8, going forward the new content enters from +100 while the old leaves toward
 * -100, and going backward flips both signs.
 */
fun NokoMotion.sharedAxisX(
    forward: Boolean,
    distanceDivisor: Int = 8,
): ContentTransform {
    val spatialSpec = spatial<IntOffset>()
    val effectsSpec = effects<Float>()
    return slideInHorizontally(spatialSpec) { value ->
        (if (forward) value else -value) / distanceDivisor
    }.plus(androidx.compose.animation.fadeIn(effectsSpec))
        .togetherWith(
            slideOutHorizontally(spatialSpec) { value ->
                (if (forward) -value else value) / distanceDivisor
            }.plus(androidx.compose.animation.fadeOut(effectsSpec)),
        )
}

fun NokoMotion.fadeScale(initialScale: Float = 0.92f): ContentTransform =
    androidx.compose.animation.fadeIn(effects())
        .plus(scaleIn(spatial(), initialScale))
        .togetherWith(androidx.compose.animation.fadeOut(effects()))

fun <T> paneResizeSpec(motion: NokoMotion): FiniteAnimationSpec<T> = with(motion) {
    // With reduced motion the size jumps straight to its end value, and otherwise the resize takes
    // 300 ms.
    if (reduced) snap() else tween(durationMillis = 300)
}

fun NokoMotion.exploreBrowse(): NokoExploreBrowseSpecs =
    NokoExploreBrowseSpecs(
        fadeOut = if (reduced) snap() else tween(durationMillis = 90),
        fadeIn = effects(),
        popIn = spatial(),
        reduced = reduced,
    )

fun NokoMotion.sharedElementBounds(): BoundsTransform =
    BoundsTransform { _, _ -> spatial(NokoMotionSpeed.DEFAULT) }

fun NokoMotion.exploreDestination(submitInvolved: Boolean): ContentTransform =
    if (submitInvolved && !reduced) {
        // The 90 ms fade-in delay equals the length of the outgoing fade, so the old destination
        // is gone before the new one fades in and scales up from 92%.
        androidx.compose.animation.fadeIn(tween(durationMillis = 220, delayMillis = 90))
            .plus(scaleIn(spatial(), 0.92f))
            .togetherWith(androidx.compose.animation.fadeOut(tween(durationMillis = 90)))
    } else {
        androidx.compose.animation.fadeIn(effects(NokoMotionSpeed.SLOW))
            .togetherWith(androidx.compose.animation.fadeOut(effects(NokoMotionSpeed.SLOW)))
    }

@Composable
fun nokoStepTransition(): AnimatedContentTransitionScope<Int>.() -> ContentTransform {
    val motion = LocalNokoMotion.current
    // Keyed on motion so the lambda is rebuilt only when motion changes. A higher target step
    // slides forward, and an equal or lower step slides backward.
    return remember(motion) { { motion.sharedAxisX(forward = targetState > initialState) } }
}

@Composable
fun <T> nokoPushTransition(): AnimatedContentTransitionScope<T>.() -> ContentTransform {
    val motion = LocalNokoMotion.current
    return remember(motion) { { motion.fadeScale() } }
}

@Composable
fun <T> nokoFadeSizeTransition(): AnimatedContentTransitionScope<T>.() -> ContentTransform {
    val motion = LocalNokoMotion.current
    // clip = false lets content draw past its animating bounds while the size follows the spatial
    // spec.
    return remember(motion) {
        {
            (androidx.compose.animation.fadeIn(motion.effects()) togetherWith androidx.compose.animation.fadeOut(motion.effects()))
                .using(SizeTransform(clip = false) { _, _ -> motion.spatial() })
        }
    }
}
