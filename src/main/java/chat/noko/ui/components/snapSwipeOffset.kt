/*
 * Jumps the swipe offset straight to target with no animation, cancelling any animation running on
 * it.
 */
package chat.noko.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun snapSwipeOffset(
    swipeOffset: Animatable<Float, AnimationVector1D>,
    target: Float,
) {
    swipeOffset.snapTo(target)
}
