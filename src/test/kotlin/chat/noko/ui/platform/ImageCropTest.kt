/*
 * Checks the image helpers on synthetic PNGs whose left half is red and right half blue, so the
 * colour at a point shows which part of the source was kept. decodeImageSize reads dimensions.
 * cropCircleToJpeg maps the viewport, scale and pan onto the source and outputs a JPEG 512 px
 * wide. resizeImageBytes scales large images down. Both resize and crop pass unusable input back
 * unchanged.
 */
package chat.noko.ui.platform

import androidx.compose.ui.unit.IntSize
import chat.noko.ui.components.cropCircleToJpeg
import kotlinx.coroutines.runBlocking
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ImageCropTest {
    /** Left half red, right half blue. */
    private fun png(w: Int, h: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color.RED; fillRect(0, 0, w / 2, h)
            // w - w / 2 covers the extra column when w is odd, so the whole width is filled.
            color = Color.BLUE; fillRect(w / 2, 0, w - w / 2, h)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun read(bytes: ByteArray) = ImageIO.read(ByteArrayInputStream(bytes))

    @Test
    fun cropAndResizeGiveJpegsOfTheAskedSize() = runBlocking {
        val src = png(400, 200)
        assertEquals(IntSize(400, 200), decodeImageSize(src))
        // Three arbitrary bytes are not an image, so the size is null.
        assertNull(decodeImageSize(byteArrayOf(1, 2, 3)))

        // The viewport shows the 200px square in the middle; panned right by half a viewport it
        // shows the left (red) part.
        val centre = read(cropCircleToJpeg(src, 400, 200, viewportPx = 100, userScale = 1f, panX = 0f, panY = 0f)!!)
        assertEquals(512, centre.width)
        // At scale 1 the 100 px viewport covers the 200 px tall square, so 1 viewport px is 2
        // source px. A 50 px pan then moves the window from x 100–300 to x 0–200, which is all
        // red.
        val left = read(cropCircleToJpeg(src, 400, 200, viewportPx = 100, userScale = 1f, panX = 50f, panY = 0f)!!)
        assertTrue(Color(left.getRGB(256, 256)).red > 200)
        // In the centred crop, output x 400 of 512 maps to about source x 100 + 400 / 512 × 200 ≈
        // 256. That is past the midline at 200, so the pixel is blue.
        assertTrue(Color(centre.getRGB(400, 256)).blue > 200)

        val big = read(resizeImageBytes(png(4000, 3000)))
        // 4000×3000 is scaled to 2048 on the long side, keeping the 4:3 ratio, which gives 1536.
        assertEquals(2048 to 1536, big.width to big.height)
        // Small images and undecodable bytes come back untouched.
        val small = png(100, 50)
        assertContentEquals(small, resizeImageBytes(small))
        assertContentEquals(byteArrayOf(9), cropImageBytes(byteArrayOf(9), 0f, 0f, 10f))
        // The first 60 bytes of a valid PNG form a truncated file, which the crop returns
        // unchanged.
        val cut = small.copyOf(60)
        assertContentEquals(cut, cropImageBytes(cut, 0f, 0f, 10f))
    }
}
