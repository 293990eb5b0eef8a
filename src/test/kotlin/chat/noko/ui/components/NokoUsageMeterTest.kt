/*
 * Guards against the meter's wave freezing when reduce motion turns on after the first frame. The
 * test composes the meter with the flag off, flips it through state, and then forces a frame to
 * draw. The JUnit timeout runs on a separate thread, so a frozen composition fails the test
 * instead of hanging the run.
 */
package chat.noko.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Timeout
import java.util.concurrent.TimeUnit
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class NokoUsageMeterTest {
    // Reduce motion, as the screens read it, arrives after the first frame; the wave then flattens.
    // With a zero wavelength the flattening wave was rebuilt without end and the window froze.
    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    fun meterFlattensWhenReduceMotionTurnsOn() = runComposeUiTest {
        // Held in state so that changing it recomposes the meter within the same content.
        val reduceMotion = mutableStateOf(false)
        setContent { NokoUsageMeter(Icons.Filled.Star, "Weekly", progress = 0.4f, reduceMotion = reduceMotion.value) }
        waitForIdle()
        reduceMotion.value = true
        waitForIdle()
        // Capturing an image forces the meter to draw after the change.
        onRoot().captureToImage()
        onNodeWithText("Weekly").assertExists()
    }
}
