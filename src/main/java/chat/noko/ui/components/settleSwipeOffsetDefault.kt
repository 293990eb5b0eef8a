/*
 * Passes 0f to setRegenProgress, then animates the swipe offset to 0 using the default settle spec
 * rather than messageSwipeSettleSpec.
 */
package chat.noko.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import chat.noko.ui.motion.NokoMotion
import chat.noko.ui.motion.messageSwipeDefaultSettleSpec

suspend fun settleSwipeOffsetDefault(
    swipeOffset: Animatable<Float, AnimationVector1D>,
    motion: NokoMotion,
    regenProgress: MutableFloatState,
) {
    setRegenProgress(regenProgress, 0f)
    // Suspends until the offset reaches 0, or until the animation is cancelled.
    swipeOffset.animateTo(0f, messageSwipeDefaultSettleSpec(motion))
}
