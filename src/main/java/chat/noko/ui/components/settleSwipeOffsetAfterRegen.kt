/*
 * Passes 0f to setRegenProgress, then animates the swipe offset back to 0 with the same settle
 * spec as settleSwipeOffset.
 */
package chat.noko.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import chat.noko.ui.motion.NokoMotion
import chat.noko.ui.motion.messageSwipeSettleSpec

suspend fun settleSwipeOffsetAfterRegen(
    swipeOffset: Animatable<Float, AnimationVector1D>,
    motion: NokoMotion,
    regenProgress: MutableFloatState,
) {
    setRegenProgress(regenProgress, 0f)
    // Suspends until the offset reaches 0, or until the animation is cancelled.
    swipeOffset.animateTo(0f, messageSwipeSettleSpec(motion))
}
