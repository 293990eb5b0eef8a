/*
 * Adapts wheel zoom to Compose pointer input by delegating to one ScrollZoomHandler that writes to
 * the scale and offset state it was given.
 */
package chat.noko.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

/**
 * Scroll-wheel zoom handler; runs [ScrollZoomHandler.zoomOnScroll] inside an
 * `awaitPointerEventScope`.
 */
internal class ScrollZoomGestureHandler(
    private val imgSize: MutableState<IntSize?>,
    private val viewportPx: MutableState<Int>,
    private val userScale: MutableState<Float>,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    /**
     * It is built once per handler and holds the same MutableState objects, so its writes reach
     * every reader of userScale and offset.
     */
    private val handler = ScrollZoomHandler(imgSize, viewportPx, userScale, offset)
    /**
     * zoomOnScroll loops without exit, so this call returns only when the pointer-input coroutine
     * is cancelled.
     */
    override suspend fun PointerInputScope.invoke() =
        awaitPointerEventScope { with(handler) { zoomOnScroll() } }
}
