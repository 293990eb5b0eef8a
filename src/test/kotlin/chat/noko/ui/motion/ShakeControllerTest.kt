/*
 * Steps the shake animation frame by frame with the test clock under manual control. It checks
 * that reject swings the offset past 5 on both sides and then returns to exactly zero.
 */
package chat.noko.ui.motion

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ShakeControllerTest {
    @Test
    fun rejectShakesSideToSideAndComesToRest() = runComposeUiTest {
        // Without this the clock would advance on its own and skip the in-between offsets.
        mainClock.autoAdvance = false
        lateinit var shake: ShakeController
        setContent { shake = rememberShakeController() }
        runOnIdle { shake.reject() }
        val seen = mutableListOf<Float>()
        repeat(8) {
            mainClock.advanceTimeBy(50)
            seen += shake.offset
        }
        assertTrue(seen.any { it < -5f } && seen.any { it > 5f }, "offsets $seen")
        // The 400 ms of sampling plus these 200 ms must be long enough for the shake to come to
        // rest.
        mainClock.advanceTimeBy(200)
        assertEquals(0f, shake.offset)
    }
}
