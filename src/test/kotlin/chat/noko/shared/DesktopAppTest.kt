/*
 * Drives the desktop app end to end through its PIN gate. A PIN is configured and locked in the
 * shared PinLockStore before the app is composed. Digits are then entered by clicking the keys
 * with those labels, and the gate is expected to come back once LockSignal is bumped. PinLockStore
 * holds state for the whole process, so removePin resets it after each test and the next test
 * starts with no PIN.
 */
package chat.noko.shared

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.runtime.snapshots.Snapshot
import chat.noko.core.platform.PinLockStore
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class DesktopAppTest {
    /**
     * Finds each key by its visible label, so the keypad must show one node whose text is that
     * single digit.
     */
    private fun ComposeUiTest.enter(pin: String) = pin.forEach { onNodeWithText(it.toString()).performClick() }

    private fun ComposeUiTest.await(text: String) =
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @AfterTest
    fun removePin() = runBlocking { PinLockStore.reset() }

    @Test
    fun pinGateRejectsAWrongPinUnlocksWithTheRightOneAndLocksAgainOnTheLockSignal() = runComposeUiTest {
        runBlocking {
            PinLockStore.configure("1357")
            PinLockStore.lock()
        }
        setContent { NokoDesktopApp("system") }
        // The "5" key marks that the keypad is on screen; the same text vanishing later marks that
        // the gate was passed.
        await("5")
        enter("2468")
        await("Wrong PIN. Try again.")
        // After one wrong attempt the gate reports 4 tries remaining.
        await("4 tries left")
        enter("1357")
        // Past the gate: the router moves on to onboarding or sign-in, and the keypad is gone.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("5")).fetchSemanticsNodes().isEmpty() }
        // The tray's Lock item bumps the signal.
        LockSignal.ticks.value++
        Snapshot.sendApplyNotifications()
        // The tick is written outside composition, and sendApplyNotifications applies it so the
        // app recomposes and the keypad can reappear.
        await("5")
    }
}
