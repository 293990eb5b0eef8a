/*
 * Waits MESSAGE_REGEN_RECOVERY_DELAY_MS, then, only if the swipe offset is still away from zero,
 * passes 0f and null to the regen setters and animates the row back to 0 with the settle spec.
 */
package chat.noko.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import chat.noko.ui.motion.MESSAGE_REGEN_RECOVERY_DELAY_MS
import chat.noko.ui.motion.NokoMotion
import chat.noko.ui.motion.messageSwipeSettleSpec
import kotlinx.coroutines.delay

suspend fun delayThenSettle(
    swipeOffset: Animatable<Float, AnimationVector1D>,
    motion: NokoMotion,
    regenProgress: MutableFloatState,
    regenReleaseOffset: MutableState<Float?>,
) {
    // Cancelling the calling coroutine during this wait skips both the reset and the settle.
    delay(MESSAGE_REGEN_RECOVERY_DELAY_MS)
    // Only settle back if the row has not already returned to rest.
    if (swipeOffset.value != 0f) {
        setRegenProgress(regenProgress, 0f)
        setRegenReleaseOffset(regenReleaseOffset, null)
        swipeOffset.animateTo(0f, messageSwipeSettleSpec(motion))
    }
}
