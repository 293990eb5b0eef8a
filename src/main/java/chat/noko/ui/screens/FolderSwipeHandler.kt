/*
 * Turns a horizontal swipe into moving to the neighbouring folder in folderIds. Drag deltas are
 * summed while the gesture runs, the sum is reset when a drag starts, and it is judged once on
 * drag end against a 64 dp threshold.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import chat.noko.ui.platform.NokoHaptics

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

internal class FolderSwipeHandler(
    private val folderIds: List<String>,
    private val haptics: NokoHaptics,
    private val selectedFolderId: MutableState<String?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Lives across the callbacks of one gesture, so a slow swipe made of many small deltas
        // still counts.
        var dragTotal = 0f
        detectHorizontalDragGestures(
            { dragTotal = 0f },
            {
                // A null or unknown selection gives indexOf -1, which is clamped so it counts as
                // the first folder.
                val idx = folderIds.indexOf(selectedFolderId.value).coerceAtLeast(0)
                val threshold = 64.dp.toPx()
                // A left swipe (for example -80 px against a 64 px threshold) moves forward and a
                // right swipe moves back, clamped at both ends without wrapping.
                val next = when {
                    dragTotal <= -threshold -> (idx + 1).coerceAtMost(folderIds.lastIndex)
                    dragTotal >= threshold -> (idx - 1).coerceAtLeast(0)
                    else -> idx
                }
                if (next != idx) {
                    haptics.tick()
                    selectedFolderId.value = folderIds[next]
                }
            },
        ) { _, amount ->
            dragTotal += amount
        }
    }
}
