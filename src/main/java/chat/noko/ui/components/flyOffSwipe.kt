/*
 * Animates the swipe offset to the negative of the row width, so a 360f-wide row ends at -360f.
 */
package chat.noko.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import chat.noko.ui.motion.NokoMotion
import chat.noko.ui.motion.messageFlyOffSpec

suspend fun flyOffSwipe(
    swipeOffset: Animatable<Float, AnimationVector1D>,
    rowWidth: Float,
    motion: NokoMotion,
    flingVelocity: Float,
) {
    // The fling velocity seeds the animation so it carries on the gesture's speed.
    swipeOffset.animateTo(-rowWidth, messageFlyOffSpec(motion), flingVelocity)
}
