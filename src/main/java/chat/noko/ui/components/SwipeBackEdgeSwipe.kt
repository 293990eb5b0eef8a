/*
 * Tracks one pointer from first touch, summing its movement, and asks the dispatcher to go back
 * when a rightward drag has passed the commit distance by release.
 */
package chat.noko.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import chat.noko.ui.platform.NokoHaptics
import kotlin.math.abs

private suspend fun AwaitPointerEventScope.edgeSwipeGesture(
    commitPx: Float,
    dispatcher: SwipeBackDispatcher,
    haptics: NokoHaptics,
    slop: Float,
) {
    var totalX = 0f
    var totalY = 0f
    var dragging = false
    val down = awaitFirstDown(requireUnconsumed = false)
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) {
            // The haptic tick fires only when the dispatcher reports that it handled the back.
            if (dragging && totalX >= commitPx) if (dispatcher.trigger()) haptics.tick()
            break
        }
        val delta = change.positionChange()
        totalX += delta.x
        totalY += delta.y
        if (!dragging) {
            // Before a drag starts, movement that is mostly vertical ends tracking.
            if (abs(totalY) > slop && abs(totalY) > abs(totalX)) break
            // Leftward movement also ends tracking; with slop 8, a totalX of -9 stops here.
            if (totalX < -slop) break
            if (totalX > slop) dragging = true
        }
        // Only consuming once dragging leaves small or rejected moves to other handlers.
        if (dragging) change.consume()
    }
}
