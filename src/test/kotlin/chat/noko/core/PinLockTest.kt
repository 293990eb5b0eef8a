/*
 * Checks the PIN lock that guards SecureStorage: configuring, locking, unlocking, resetting and
 * disabling it, and whether data sealed earlier can still be unsealed after each step. A second
 * test walks PinThrottle, a value where each afterFailure returns a new throttle, up its lockout
 * ladder.
 */
package chat.noko.core

import chat.noko.core.platform.PinLockState
import chat.noko.core.platform.PinLockStore
import chat.noko.core.platform.SecureStorage
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PinLockTest {
    @Test
    fun pinIsSetUnlocksAndIsResetOrDisabled(): Unit = runBlocking {
        // Data is sealed and unsealed under this label.
        val label = "auth_session_v1"
        PinLockStore.configure("1234")
        assertTrue(PinLockState.configured)
        assertEquals(4, PinLockState.length)
        val sealed = SecureStorage.seal(label, "session".toByteArray())

        PinLockStore.lock()
        assertTrue(PinLockState.locked.value)
        // While locked, unsealing throws IllegalStateException instead of returning bytes.
        assertFailsWith<IllegalStateException> { SecureStorage.unseal(label, sealed) }
        assertFalse(PinLockStore.unlock("9999"))
        // A non-digit PIN of the right length is also refused.
        assertFalse(PinLockStore.unlock("12a4"))
        assertTrue(PinLockStore.unlock("1234"))
        assertFalse(PinLockState.locked.value)
        assertContentEquals("session".toByteArray(), SecureStorage.unseal(label, sealed))

        // Forgotten PIN: the PIN and the key it guarded are gone.
        PinLockStore.reset()
        assertFalse(PinLockStore.isConfigured())
        // After a reset, the data sealed before cannot be read, with any exception type accepted.
        assertFailsWith<Exception> { SecureStorage.unseal(label, sealed) }

        // Turning the PIN off keeps the key, now outside the PIN.
        PinLockStore.configure("654321")
        val kept = SecureStorage.seal(label, "again".toByteArray())
        PinLockStore.disable()
        PinLockStore.lock()
        assertFalse(PinLockState.configured)
        assertContentEquals("again".toByteArray(), SecureStorage.unseal(label, kept))
        // wrap refuses a five-digit PIN, matching isValidPin("12345") being false.
        assertFailsWith<IllegalArgumentException> { PinLock.wrap("12345", PinLock.newSalt(), ByteArray(32)) }
    }

    @Test
    fun missesThrottleOnTheLadder() {
        var t = PinThrottle()
        // Four failures at time 0 leave one attempt and no lock.
        repeat(4) { t = t.afterFailure(0) }
        assertFalse(t.isLocked(0))
        assertEquals(1, t.attemptsLeft())
        // The fifth failure, at 1000 ms, starts a 15 000 ms lock.
        t = t.afterFailure(1_000)
        assertEquals(15_000, t.remainingLockMs(1_000))
        // The next failure, at 20 000 ms, after that lock ran out at 16 000 ms, moves up to a 60
        // 000 ms lock.
        t = t.afterFailure(20_000)
        assertEquals(60_000, t.remainingLockMs(20_000))
        // Five more failures reach the top step, a 900 000 ms lock.
        repeat(5) { t = t.afterFailure(0) }
        assertEquals(900_000, t.remainingLockMs(0))
        assertTrue(isValidPin("123456") && !isValidPin("12345"))
    }
}
