/*
 * Passes 0f to setRegenProgress, then animates the swipe offset back to 0 with the settle spec.
 */
package chat.noko.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import chat.noko.ui.motion.NokoMotion
import chat.noko.ui.motion.messageSwipeSettleSpec

suspend fun settleSwipeOffset(
    swipeOffset: Animatable<Float, AnimationVector1D>,
    motion: NokoMotion,
    regenProgress: MutableFloatState,
) {
    // Runs before the animation, so the reset takes effect at once rather than after the settle
    // finishes.
    setRegenProgress(regenProgress, 0f)
    swipeOffset.animateTo(0f, messageSwipeSettleSpec(motion))
}
