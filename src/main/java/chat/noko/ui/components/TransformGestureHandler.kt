/*
 * Handles pinch and drag on the crop image: each transform event multiplies the shared scale by
 * the gesture's zoom factor, adds its pan to the offset, then re-clamps that offset for the new
 * scale.
 */
package chat.noko.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class TransformGestureHandler(
    private val imgSize: MutableState<IntSize?>,
    private val viewportPx: MutableState<Int>,
    private val userScale: MutableState<Float>,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Rotation and centroid are ignored, and events are dropped until the image size and a
        // positive viewport are known.
        detectTransformGestures { _, pan, zoom, _ ->
            if (imgSize.value != null && viewportPx.value > 0) {
                // Bounds match the wheel handler, e.g. 5.5 × 1.2 = 6.6 becomes 6.
                userScale.value = (userScale.value * zoom).coerceIn(1f, 6f)
                // The clamp uses the already-updated scale, so the bounds match the new zoom.
                offset.value =
                    clampOffset(
                        imgSize,
                        viewportPx,
                        offset.value + pan,
                        userScale.value,
                    )
            }
        }
    }
}
