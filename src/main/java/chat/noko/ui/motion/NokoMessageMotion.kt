/*
 * Supplies spring, tween and snap specs for message gestures and feedback, a suspending horizontal
 * shake, and a direction-aware branch-switch transition. Only the regenerate-armed spec and the
 * branch transition honour reduced motion, where they swap animation for snap. The branch
 * transition reads NokoMotion from LocalNokoMotion, so it must be called during composition.
 */
package chat.noko.ui.motion

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize

internal fun messageSwipeSettleSpec(motion: NokoMotion): FiniteAnimationSpec<Float> = with(motion) {
    // No bounce (the default damping of 1) with stiffness 400, so this settles more softly than
    // the default stiffness of 1500.
    spring(stiffness = 400f)
}

internal fun messageSwipeDefaultSettleSpec(motion: NokoMotion): FiniteAnimationSpec<Float> = with(motion) {
    spring()
}

internal fun messageConfirmPulseSpec(motion: NokoMotion): FiniteAnimationSpec<Float> = with(motion) {
    // A damping ratio of 0.3 overshoots and rings, which gives the pulse its bounce.
    spring(dampingRatio = 0.3f, stiffness = 1500f)
}

internal fun messageFlyOffSpec(motion: NokoMotion): FiniteAnimationSpec<Float> = with(motion) {
    spring(dampingRatio = 1f, stiffness = 1500f)
}

internal fun NokoMotion.messageRegenArmedSpec(
    reducedOverride: Boolean = false,
): FiniteAnimationSpec<Float> = if (reduced || reducedOverride) {
    snap()
} else {
    // A damping ratio of 0.5 overshoots once when the action is armed; reduced motion snaps
    // instead.
    spring(dampingRatio = 0.5f, stiffness = 1500f)
}

internal fun NokoMotion.messageContentResizeSpec(): FiniteAnimationSpec<IntSize> =
    spring(dampingRatio = 1f, stiffness = 10_000f)
/**
 * Moves to +6 and -6 three times, then returns to 0: seven 40 ms tweens, about 280 ms in all,
 * ending at rest.
 */
internal suspend fun Animatable<Float, *>.messageErrorShake() {
    repeat(3) {
        animateTo(6f, tween(40))
        animateTo(-6f, tween(40))
    }
    animateTo(0f, tween(40))
}

/** Direction-aware swipe for message branch navigation. */
@Composable
internal fun nokoMessageBranchTransition(
    direction: Int,
    reducedOverride: Boolean = false,
): AnimatedContentTransitionScope<Int>.() -> ContentTransform {
    val motion = LocalNokoMotion.current
    // A direction of 1 slides new content in from the right and old content out to the left, -1
    // reverses this, and 0 leaves only the fades. The keys rebuild the lambda whenever any input
    // changes.
    return remember(motion, reducedOverride, direction) {
        {
            if (motion.reduced || reducedOverride) {
                fadeIn(snap()) togetherWith fadeOut(snap())
            } else {
                (
                    slideInHorizontally(tween(250)) { it * direction } +
                        fadeIn(tween(200))
                    ) togetherWith (
                        slideOutHorizontally(tween(250)) { -it * direction } +
                            fadeOut(tween(150))
                        )
            }.using(SizeTransform(clip = false))
        }
    }
}
