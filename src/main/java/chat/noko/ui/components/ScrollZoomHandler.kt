package chat.noko.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.IntSize
import kotlin.math.exp

internal class ScrollZoomHandler(
    private val imgSize: MutableState<IntSize?>,
    private val viewportPx: MutableState<Int>,
    private val userScale: MutableState<Float>,
    private val offset: MutableState<Offset>,
) {
    /**
     * Scroll-wheel zoom driven by a raw pointer-event loop.
     *
     * The vertical scroll deltas of all changes are summed; a positive sum (scroll down)
     * zooms OUT, a negative sum (scroll up) zooms IN, with a 0.12 per-unit damping factor.
     * The scale is clamped to [1, 6], then the current offset is re-clamped for the new
     * scale and the changes are consumed.
     */
    suspend fun AwaitPointerEventScope.zoomOnScroll() {
        while (true) {
            val ev = awaitPointerEvent()
            if (ev.type != PointerEventType.Scroll) continue
            // Until the image size and viewport are known, scroll events pass through untouched.
            if (imgSize.value == null || viewportPx.value <= 0) continue
            var ticks = 0f
            for (change in ev.changes) ticks += change.scrollDelta.y
            // Events with no vertical scroll are left unconsumed, so other handlers still see
            // them.
            if (ticks == 0f) continue
            // exp keeps zoom symmetric: a delta of +1 scales by about 0.887 and -1 by about 1.127,
            // so equal up and down scrolls cancel before clamping.
            userScale.value =
                (userScale.value * exp(-ticks * 0.12f).toFloat())
                    .coerceIn(1f, 6f)
            // The offset is re-clamped without any pan, because a smaller scale can leave the old
            // offset outside the allowed range.
            offset.value =
                clampOffset(
                    imgSize,
                    viewportPx,
                    offset.value,
                    userScale.value,
                )
            for (change in ev.changes) change.consume()
        }
    }
}
