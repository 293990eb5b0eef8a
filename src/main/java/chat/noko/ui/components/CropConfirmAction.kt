package chat.noko.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import chat.noko.ui.platform.cropImageBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlin.math.max

internal class CropConfirmAction(
    private val vp: Int,
    private val size: Long,
    private val imageBytes: ByteArray,
    private val onConfirm: (ByteArray) -> Unit,
    private val userScale: MutableState<Float>,
    private val offset: MutableState<Offset>,
) {
    /**
     * Commits the crop by image-pixel math. The square viewport covers a window of side
     * `vp / base` image px centred at `(W/2 - offset.x/base, H/2 - offset.y/base)`, where
     * `base = max(vp/W, vp/H) * userScale` and `W`/`H` are unpacked from [size]. The cropped
     * bytes from [cropImageBytes] are passed to [onConfirm].
     */
    suspend fun CoroutineScope.confirmCrop() {
        // size packs width in the high 32 bits and height in the low 32.
        val iw = (size shr 32).toInt()
        val ih = (size and 0xFFFFFFFFL).toInt()
        // Cover fit: for a 200x100 image and vp 100, base is max(0.5, 1) = 1 at scale 1, so the
        // window is 100 image px square.
        val base = max(vp / iw.toFloat(), vp / ih.toFloat()) * userScale.value
        // The offset is in screen px; dividing by base converts it to image px, and a positive
        // offset moves the centre left or up.
        val cx = iw / 2.0f - offset.value.x / base
        val cy = ih / 2.0f - offset.value.y / base
        val side = vp / base
        val cropped = cropImageBytes(imageBytes, cx, cy, side)
        onConfirm(cropped)
    }
}

/**
 * Crops the circle viewport's square window out of [sourceBytes] to JPEG bytes, using the
 * [CropConfirmAction] math for a [srcWidth] x [srcHeight] image shown at [userScale] and panned by
 * ([panX], [panY]) screen px.
 */
internal suspend fun cropCircleToJpeg(
    sourceBytes: ByteArray,
    srcWidth: Int,
    srcHeight: Int,
    viewportPx: Int,
    userScale: Float,
    panX: Float,
    panY: Float,
): ByteArray? {
    var cropped: ByteArray? = null
    val action = CropConfirmAction(
        vp = viewportPx,
        size = (srcWidth.toLong() shl 32) or srcHeight.toLong(),
        imageBytes = sourceBytes,
        onConfirm = { cropped = it },
        userScale = mutableStateOf(userScale),
        offset = mutableStateOf(Offset(panX, panY)),
    )
    coroutineScope { with(action) { confirmCrop() } }
    return cropped
}
