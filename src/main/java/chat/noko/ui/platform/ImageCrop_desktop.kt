/*
 * Decodes, crops and downsizes image bytes with ImageIO and Java2D, running on
 * Dispatchers.Default. decodeImageSize only reads the dimensions and returns null on any decode
 * failure. cropImageBytes and resizeImageBytes both decode the input and draw it with bicubic
 * interpolation onto a new RGB BufferedImage. They then share encodeJpeg to produce the JPEG
 * bytes. If the input cannot be decoded, both return the original bytes unchanged.
 */
package chat.noko.ui.platform

import androidx.compose.ui.unit.IntSize
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun decodeImageSize(bytes: ByteArray): IntSize? = withContext(Dispatchers.Default) {
    runCatching {
        ImageIO.read(ByteArrayInputStream(bytes))
            ?.let { IntSize(it.width, it.height) }
    }.getOrNull()
}

suspend fun cropImageBytes(
    bytes: ByteArray,
    centerX: Float,
    centerY: Float,
    side: Float,
    outputSize: Int = 512,
    quality: Int = 90,
): ByteArray = withContext(Dispatchers.Default) {
    val input = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
        ?: return@withContext bytes
    // Square of `side` pixels centred on (centerX, centerY), clamped to the image edges
    val half = side / 2f

    // Example: a centre of (100, 80) and side 120 on a 150x150 image give left 40, top 20, w
    // min(110, 120) = 110 and h min(130, 120) = 120; that 110x120 region is then stretched to the
    // square output.
    val left = max(0, (centerX - half).roundToInt())
    val top = max(0, (centerY - half).roundToInt())
    val w = min(input.width - left, max(1, side.roundToInt()))
    val h = min(input.height - top, max(1, side.roundToInt()))

    val sub = input.getSubimage(left, top, w, h)

    // TYPE_INT_RGB has no alpha channel, so any transparency in the source is not carried into the
    // JPEG.
    val out = BufferedImage(outputSize, outputSize, BufferedImage.TYPE_INT_RGB)
    out.createGraphics().also { g ->
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.drawImage(sub, 0, 0, outputSize, outputSize, null)
        g.dispose()
    }

    encodeJpeg(out, quality)
}

suspend fun resizeImageBytes(
    bytes: ByteArray,
    maxDim: Int = 2048,
    quality: Int = 90,
): ByteArray = withContext(Dispatchers.Default) {
    val input = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
        ?: return@withContext bytes

    val srcW = input.width
    val srcH = input.height
    val longest = maxOf(srcW, srcH)
    // Images already within maxDim come back as the original bytes and are not re-encoded.
    if (longest <= maxDim) return@withContext bytes

    // Example: 4000x3000 with maxDim 2048 gives scale 0.512 and an output of 2048x1536.
    val scale = maxDim.toFloat() / longest
    val dstW = max(1, (srcW * scale).roundToInt())
    val dstH = max(1, (srcH * scale).roundToInt())

    val out = BufferedImage(dstW, dstH, BufferedImage.TYPE_INT_RGB)
    out.createGraphics().also { g ->
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.drawImage(input, 0, 0, dstW, dstH, null)
        g.dispose()
    }

    encodeJpeg(out, quality)
}

private fun encodeJpeg(img: BufferedImage, quality: Int): ByteArray {
    val baos = ByteArrayOutputStream()
    val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
    val param = writer.defaultWriteParam.apply {
        compressionMode = ImageWriteParam.MODE_EXPLICIT
        // Quality 90 becomes 0.9 on ImageIO's 0 to 1 compression scale.
        compressionQuality = quality / 100f
    }
    val outputStream = ImageIO.createImageOutputStream(baos)
    writer.output = outputStream
    writer.write(null, IIOImage(img, null, null), param)
    // Closing the image stream before reading baos flushes the buffered JPEG data into it.
    outputStream.close()
    writer.dispose()
    return baos.toByteArray()
}
