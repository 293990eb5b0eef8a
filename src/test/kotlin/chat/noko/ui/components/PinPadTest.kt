/*
 * Checks that PinPad reports key presses only through onDigit and onBackspace. The test keeps
 * entered and enabled as state, so the pad recomposes as they change. Pressing 1, 7, 0 and then
 * backspace leaves "17", and after disabling, pressing 5 must leave it unchanged.
 */
package chat.noko.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class PinPadTest {
    @Test
    fun keysEnterDigitsAndBackspaceUnlessDisabled() = runComposeUiTest {
        // The pad does not hold the entry itself; its callbacks update this state, which is passed
        // back in as entered.
        var entered by mutableStateOf("")
        var enabled by mutableStateOf(true)
        setContent {
            PinPad(
                entered = entered,
                length = 4,
                shakeNonce = 0,
                enabled = enabled,
                reduceMotion = true,
                onDigit = { entered += it },
                onBackspace = { entered = entered.dropLast(1) },
            )
        }
        onNodeWithText("1").performClick()
        onNodeWithText("7").performClick()
        onNodeWithText("0").performClick()
        // Backspace has no text label, so it is found by its content description.
        onNodeWithContentDescription("Backspace").performClick()
        waitForIdle()
        assertEquals("17", entered)
        // Disabling goes through state, and waitForIdle lets the pad recompose before the next
        // click.
        enabled = false
        waitForIdle()
        onNodeWithText("5").performClick()
        waitForIdle()
        assertEquals("17", entered)
    }
}
