package chat.noko.ui.motion

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * Feedback motion for pinning and the wrong-drop rejection. Every spec snaps when
 * motion is reduced or the caller overrides it.
 */

/** Pin-state flip: fast spatial spec. */
fun <T : Any> pinSpatialSpec(motion: NokoMotion, reducedOverride: Boolean = false): FiniteAnimationSpec<T> = with(motion) {
    if (reduced || reducedOverride) snap() else spatial(NokoMotionSpeed.FAST)
}

/** Pin-flip colour/elevation effects. */
fun <T : Any> pinEffectsSpec(motion: NokoMotion, reducedOverride: Boolean = false): FiniteAnimationSpec<T> = with(motion) {
    if (reduced || reducedOverride) snap() else effects(NokoMotionSpeed.FAST)
}

/**
 * The wrong-drop shake: three swings to +9 and -9, then back to rest, each step a
 * 45 ms tween.
 */
suspend fun Animatable<Float, *>.pinRejectShake() {
    // Each swing is a separate tween, so one shake is seven steps of 45 ms: about 315 ms in all,
    // running until done unless the calling coroutine is cancelled.
    repeat(3) {
        animateTo(9f, tween(45))
        animateTo(-9f, tween(45))
    }
    // Ends at 0 so the element comes to rest where it started, whatever value the shake began
    // from.
    animateTo(0f, tween(45))
}

/**
 * Long-press mascot pop — a medium-bounce, low-stiffness spring.
 */
fun mascotPopSpec(motion: NokoMotion, reducedOverride: Boolean = false): FiniteAnimationSpec<Float> = with(motion) {
    if (reduced || reducedOverride) {
        // Snap jumps straight to the target with no bounce, so reduced motion skips the pop
        // entirely.
        snap()
    } else {
        spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow,
        )
    }
}

/**
 * Onboarding glide — a low-bounce spring with stiffness 800.
 */
fun NokoMotion.onboardingGlideSpec(): FiniteAnimationSpec<Float> =
    if (reduced) snap() else spring(Spring.DampingRatioLowBouncy, 800f)

/**
 * Sent-message corner change — a short 150 ms tween.
 */
fun NokoMotion.sendCornerSpec(reducedOverride: Boolean = false): FiniteAnimationSpec<Int> =
    if (reduced || reducedOverride) snap() else tween(durationMillis = 150)

/**
 * New-chat pull release — animates the pull offset back to 0 with the default spring,
 * reporting each value.
 */
suspend fun animateNewChatPullRelease(initialValue: Float, onValue: (Float) -> Unit) {
    // Not gated by reduced motion: the offset always springs back rather than snapping, and the
    // call suspends until it settles at 0.
    animate(
        initialValue = initialValue,
        targetValue = 0f,
    ) { value, _ -> onValue(value) }
}
