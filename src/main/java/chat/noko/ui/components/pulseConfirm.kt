package chat.noko.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import chat.noko.ui.motion.NokoMotion
import chat.noko.ui.motion.messageConfirmPulseSpec

/**
 * Plays the confirm pulse on confirmPulse; suspends until the overshoot has settled back at 1.
 */
suspend fun pulseConfirm(
    confirmPulse: Animatable<Float, AnimationVector1D>,
    motion: NokoMotion,
) {
    // Snapping first sets the start at 1, so the pulse always begins from the same value even if
    // an earlier pulse was cut off.
    confirmPulse.snapTo(1f)
    // Animating to the current value with an initial velocity makes the spec overshoot and settle back: the pulse.
    confirmPulse.animateTo(1f, messageConfirmPulseSpec(motion), 6f)
}
