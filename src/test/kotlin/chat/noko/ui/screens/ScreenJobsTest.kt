/*
 * Tests self-contained screens that depend on nothing but their parameters: the PIN pad, the
 * suspension notice and the new chat button. Inputs are held in Compose state, so the test changes
 * them while the content is live and checks the callbacks after waitForIdle.
 */
package chat.noko.ui.screens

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
class ScreenJobsTest {
    @Test
    fun pinScreenReportsAFullEntryOnceAndIgnoresKeysWhileLockedOut() = runComposeUiTest {
        val pins = mutableListOf<String>()
        // Held in Compose state so that setting it later recomposes the screen without calling
        // setContent again.
        var lockedMs by mutableStateOf(0L)
        var nonce by mutableStateOf(0)
        setContent {
            PinLockScreen(
                mode = PinScreenMode.Unlock, length = 4, error = null, errorNonce = nonce,
                lockedRemainingMs = lockedMs, onPin = { pins += it },
            )
        }
        "12345".forEach { onNodeWithText(it.toString()).performClick() }
        waitForIdle()
        assertEquals(listOf("1234"), pins)
        // A rejected PIN (new nonce) clears the entry; a lockout then blocks the pad.
        nonce = 1
        lockedMs = 60_000L
        waitForIdle()
        "9876".forEach { onNodeWithText(it.toString()).performClick() }
        waitForIdle()
        // The list is unchanged, so no key pressed during the lockout reached onPin.
        assertEquals(listOf("1234"), pins)
    }

    @Test
    fun suspendedScreenShowsTheReasonAndDismisses() = runComposeUiTest {
        var dismissed = 0
        // The reason is passed in and must show prefixed with "Reason: ".
        setContent { SuspendedScreen(reason = "spam", onDismiss = { dismissed++ }) }
        onNodeWithText("Reason: spam").assertExists()
        onNodeWithText("Back to sign-in").performClick()
        waitForIdle()
        assertEquals(1, dismissed)
    }

    @Test
    fun newChatFabStartsChatsOnlyWhenThereIsSomeoneToChatWith() = runComposeUiTest {
        var taps = 0
        // Starts false so the first tap checks that the button ignores taps while there is no one
        // to chat with.
        var canStart by mutableStateOf(false)
        setContent {
            NewChatFab(label = "New chat", canStartChat = canStart, onTap = { taps++ }, onLongPressTap = {}, railExpanded = false)
        }
        onNodeWithContentDescription("New chat").performClick()
        waitForIdle()
        // The tap was received but did not reach onTap.
        assertEquals(0, taps)
        canStart = true
        waitForIdle()
        onNodeWithContentDescription("New chat").performClick()
        waitForIdle()
        // Once canStartChat is true, the same tap counts exactly once.
        assertEquals(1, taps)
    }
}
