/*
 * Shows an image from raw bytes inside a circular viewport where the user can pinch, drag or
 * scroll-wheel to zoom and pan, then cancel or confirm the crop. The image's pixel size is decoded
 * asynchronously, and the viewport's pixel width is measured on layout. Both are kept in
 * MutableState holders, so the clamping helper always reads their latest values. Every gesture
 * updates a zoom factor and a pan offset, and the pan is always re-clamped so the image keeps
 * covering the circle. Confirming passes those values with the source size to cropCircleToJpeg,
 * and falls back to the original bytes if that call throws.
 */
package chat.noko.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import chat.noko.core.platform.PlatformInfo
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.cancel
import chat.noko.shared.resources.crop_hint_desktop
import chat.noko.shared.resources.crop_hint_touch
import chat.noko.shared.resources.crop_saving
import chat.noko.shared.resources.crop_use
import chat.noko.ui.platform.decodeImageSize
import chat.noko.ui.platform.rememberNokoHaptics
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import kotlin.math.max

/**
 * Caps the circle's diameter and also the width of the button row, so on large screens the buttons
 * line up under the circle.
 */
private val CROP_VIEWPORT_MAX = 420.dp
/**
 * The zoom factor multiplies the fit-fill base scale, so 1 means the image exactly covers the
 * viewport along its shorter side.
 */
private const val MIN_ZOOM = 1f
private const val MAX_ZOOM = 6f
/**
 * Each unit of vertical scroll changes the zoom by 12%: at zoom 2, a delta of 1 gives 2 × 0.88 =
 * 1.76 and a delta of -1 gives 2.24.
 */
private const val SCROLL_ZOOM_RATE = 0.12f

/**
 * In-app circle crop overlay: pinch / drag / scroll inside a circular
 * viewport, then Cancel or Use to confirm.
 *
 * The image is displayed with a uniform "fit-fill" scale (the image is
 * resized so the small dimension exactly fills the viewport). pan + pinch
 * mutate a viewport-pixel-space translate + scale around the center.
 */
@Composable
fun ImageCropOverlay(
    imageBytes: ByteArray,
    onCancel: () -> Unit,
    onConfirm: (ByteArray) -> Unit,
    modifier: Modifier = Modifier,
) {
    HideNokoBottomBar()

    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Keyed on the bytes, so a new image resets the size to null until it is decoded; until then
    // nothing is drawn and the Use button stays disabled.
    val imgSizeState = remember(imageBytes) { mutableStateOf<IntSize?>(null) }
    var imgSize by imgSizeState
    LaunchedEffect(imageBytes) {
        imgSize = decodeImageSize(imageBytes)
    }
    // Not keyed on the image, because the viewport size does not depend on it; 0 means the
    // viewport has not been measured yet.
    val viewportPxState = remember { mutableStateOf(0) }
    var viewportPx by viewportPxState
    // Zoom and pan are keyed on the bytes, so loading another image starts again from the
    // centered, unzoomed view.
    var userScale by remember(imageBytes) { mutableStateOf(1f) }
    var offset by remember(imageBytes) { mutableStateOf(Offset.Zero) }
    var saving by remember { mutableStateOf(false) }
    val haptics = rememberNokoHaptics()

    // Keeps the pan within the range where the scaled image still covers the whole viewport.
    fun clampOffset(candidate: Offset, scale: Float): Offset =
        clampOffset(imgSizeState, viewportPxState, candidate, scale)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .navigationBarsPadding()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // Takes 92% of the smaller available side, capped at 420dp: a 400×700dp area gives a
            // 368dp circle.
            val viewportDp = (minOf(maxWidth, maxHeight) * 0.92f).coerceAtMost(CROP_VIEWPORT_MAX)
            // The viewport is square, so its measured width alone gives its size in pixels.
            Box(
                modifier = Modifier
                    .size(viewportDp)
                    .onSizeChanged { viewportPx = it.width }
                    .clip(CircleShape)
                    .pointerInput(imageBytes, imgSize) {
                        detectTransformGestures { _, pan, zoom, _ ->
                            val newScale = (userScale * zoom).coerceIn(MIN_ZOOM, MAX_ZOOM)
                            userScale = newScale
                            // The pan is clamped against the new scale, so zooming out also pulls
                            // an out-of-range offset back inside.
                            offset = clampOffset(offset + pan, newScale)
                        }
                    }
                    .pointerInput(imageBytes, imgSize) {
                        // detectTransformGestures doesn't surface scroll-wheel zoom, so handle it separately.
                        awaitPointerEventScope {
                            // Runs until this pointerInput coroutine is cancelled by a key change
                            // or by leaving composition.
                            while (true) {
                                val event = awaitPointerEvent()
                                if (event.type != PointerEventType.Scroll) continue
                                val delta = event.changes.firstOrNull()?.scrollDelta?.y ?: continue
                                val newScale = (userScale * (1f - delta * SCROLL_ZOOM_RATE))
                                    .coerceIn(MIN_ZOOM, MAX_ZOOM)
                                userScale = newScale
                                // Zooming out shrinks the allowed pan range, so the unchanged
                                // offset still has to be clamped again.
                                offset = clampOffset(offset, newScale)
                                // Consuming the scroll keeps enclosing scrollable containers from
                                // also reacting to it.
                                event.changes.forEach { it.consume() }
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                val s = imgSize
                val vp = viewportPx
                if (s != null && vp > 0) {
                    // Fit-fill: scale so the image covers the viewport with no black bars.
                    val baseScale = maxOf(
                        vp.toFloat() / s.width,
                        vp.toFloat() / s.height,
                    )
                    // With a 1000×500 image and an 800px viewport, baseScale = max(0.8, 1.6) =
                    // 1.6, which gives 1600×800px; this is converted to dp because requiredSize
                    // takes dp.
                    val displayWidthDp = with(density) { (s.width * baseScale).toDp() }
                    val displayHeightDp = with(density) { (s.height * baseScale).toDp() }
                    // requiredSize lets this box exceed the viewport's constraints; the parent
                    // centers it and the circle clip hides the overflow.
                    Box(
                        modifier = Modifier
                            .requiredSize(displayWidthDp, displayHeightDp)
                            .graphicsLayer {
                                scaleX = userScale
                                scaleY = userScale
                                translationX = offset.x
                                translationY = offset.y
                            },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        AsyncImage(
                            model = imageBytes,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.FillBounds,
                        )
                    }
                }
            }
        }

        Text(
            text = stringResource(
                if (PlatformInfo.isDesktop) Res.string.crop_hint_desktop
                else Res.string.crop_hint_touch,
            ),
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 12.dp),
        )

        Row(
            modifier = Modifier
                .padding(top = 16.dp)
                .fillMaxWidth()
                .widthIn(max = CROP_VIEWPORT_MAX),
            horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
        ) {
            val cancelButtonShape = nokoConnectedButtonShapes(NokoButtonPosition.Leading)
            OutlinedButton(
                onClick = {
                    haptics.tap()
                    onCancel()
                },
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp),
                enabled = !saving,
                shapes = cancelButtonShape,
                content = { Text(stringResource(Res.string.cancel)) },
            )
            val applyButtonShape = nokoConnectedButtonShapes(NokoButtonPosition.Trailing)
            // These early returns repeat the enabled condition; the size and viewport are captured
            // at click time, while scale and offset are read when the coroutine body runs.
            Button(
                onClick = {
                    val s = imgSize ?: return@Button
                    val vp = viewportPx
                    if (vp <= 0) return@Button
                    haptics.confirm()
                    saving = true
                    scope.launch {
                        // runCatching turns any exception from the crop into null.
                        val cropped = runCatching {
                            cropCircleToJpeg(
                                sourceBytes = imageBytes,
                                srcWidth = s.width,
                                srcHeight = s.height,
                                viewportPx = vp,
                                userScale = userScale,
                                panX = offset.x,
                                panY = offset.y,
                            )
                        }.getOrNull()
                        if (cropped == null) {
                            // On failure the uncropped original is confirmed instead, so the
                            // caller always receives bytes.
                            onConfirm(imageBytes)
                        } else {
                            onConfirm(cropped)
                        }
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp),
                enabled = !saving && imgSize != null && viewportPx > 0,
                shapes = applyButtonShape,
            ) {
                Text(
                    stringResource(
                        if (saving) Res.string.crop_saving else Res.string.crop_use,
                    ),
                )
            }
        }
    }
}

/** Keeps the pan within the range where the scaled image still covers the whole viewport. */
internal fun clampOffset(
    imgSize: MutableState<IntSize?>,
    viewportPx: MutableState<Int>,
    candidate: Offset,
    scale: Float,
): Offset {
    // Before decoding or measuring there is nothing to clamp against, so the candidate passes
    // through unchanged.
    val s = imgSize.value ?: return candidate
    val vp = viewportPx.value
    if (vp <= 0) return candidate
    val baseScale = maxOf(vp.toFloat() / s.width, vp.toFloat() / s.height)
    val displayW = s.width * baseScale * scale
    val displayH = s.height * baseScale * scale
    // Half the overflow is the allowed pan on each side: a 1000×500 image in an 800px viewport at
    // zoom 2 is 3200×1600, which gives maxPanX = 1200 and maxPanY = 400; at zoom 1 maxPanY is 0,
    // so only horizontal panning is possible.
    val maxPanX = max(0f, (displayW - vp) / 2f)
    val maxPanY = max(0f, (displayH - vp) / 2f)
    return Offset(
        x = candidate.x.coerceIn(-maxPanX, maxPanX),
        y = candidate.y.coerceIn(-maxPanY, maxPanY),
    )
}
