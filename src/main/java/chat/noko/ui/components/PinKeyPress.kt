package chat.noko.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Track a "pressed" boolean for a key while a gesture is held down:
 * set on the first down, cleared once the pointer is lifted or cancelled.
 */
internal suspend fun AwaitPointerEventScope.awaitPinKeyPress(
    pressed: MutableState<Boolean>,
) {
    // requireUnconsumed = false lets the key register as pressed even when another handler has
    // already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    pressed.value = true
    waitForUpOrCancellation()
    // Runs after both a lift and a cancellation, so the pressed state does not stay set.
    pressed.value = false
}
