/*
 * Tests two pieces of UI logic under runTest's virtual clock. The discard-changes guard decides
 * whether a back press is blocked, asks for confirmation, or exits. pollWebCheckout probes
 * repeatedly until it gets a true answer or gives up.
 */
package chat.noko.ui.components

import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GuardAndPollTest {
    @Test
    fun discardGuardConfirmsDirtyAndExitsOnlyOnSuccessfulDiscard() = runTest {
        val guard = DiscardChangesGuardState()
        // While busy, even a dirty editor is blocked rather than asked.
        assertEquals(DiscardExitDecision.BLOCK, guard.requestExit(dirty = true, busy = true))
        assertEquals(DiscardExitDecision.CONFIRM, guard.requestExit(dirty = true, busy = false))
        // While the dialog is open a second back press is ignored.
        assertEquals(DiscardExitDecision.BLOCK, guard.requestExit(dirty = false, busy = false))

        var exits = 0
        // beginDiscard succeeds once; a second call while that discard is in flight returns false.
        assertTrue(guard.beginDiscard(busy = false))
        assertFalse(guard.beginDiscard(busy = false))
        // The discard throws, so exits stays at zero, cleanupFailed is set and showConfirmation
        // remains true.
        discardChangesGuardExit(guard, { exits++ }) { error("disk full") }
        assertEquals(0, exits)
        assertTrue(guard.cleanupFailed && guard.showConfirmation)

        assertTrue(guard.beginDiscard(busy = false))
        discardChangesGuardExit(guard, { exits++ }) { true }
        assertEquals(1, exits)
        assertFalse(guard.showConfirmation)
        // A clean editor exits straight away.
        assertEquals(DiscardExitDecision.EXIT, guard.requestExit(dirty = false, busy = false))
        // Right after an EXIT, another request is blocked, so a repeated back press does not exit
        // twice.
        assertEquals(DiscardExitDecision.BLOCK, guard.requestExit(dirty = false, busy = false))
    }

    @Test
    fun webCheckoutPollStopsOnTheAnswer() = runTest {
        var probes = 0
        assertTrue(pollWebCheckout { ++probes == 3 })
        assertEquals(3, probes)
        // Three probes end at 9,000 ms of virtual time, which fits a 3,000 ms wait for each probe.
        assertEquals(9_000L, currentTime)

        probes = 0
        assertFalse(pollWebCheckout { probes++; false })
        // A probe that never answers true is called 100 times, after which the poll returns false.
        assertEquals(100, probes)

        // An exception from the probe is not swallowed; it ends the poll and reaches the caller.
        assertFailsWith<IllegalStateException> { pollWebCheckout { error("offline") } }
    }
}
