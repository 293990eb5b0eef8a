package chat.noko.core

import chat.noko.core.platform.SecureStorage
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PinLockTest {
    @Test
    fun pinWrapsTheSealKeyUnlocksItAndIsReset(): Unit = runBlocking {
        val label = "pin_test_label"
        val sealed = SecureStorage.seal(label, "session".toByteArray())
        // Setting a PIN: a fresh PIN-gated key, wrapped under the PIN and stored.
        val key = SecureStorage.rotateSealKeyBytes(label)
        val salt = PinLock.newSalt()
        SecureStorage.storePinBlob(salt, PinLock.wrap("1234", salt, key), 4)
        val resealed = SecureStorage.seal(label, "session".toByteArray())
        assertEquals(4, SecureStorage.pinLength())
        // The old key is gone with the rotation.
        assertFailsWith<Exception> { SecureStorage.unseal(label, sealed) }

        SecureStorage.lockSealKey(label)
        assertFailsWith<IllegalStateException> { SecureStorage.unseal(label, resealed) }
        val (storedSalt, wrapped) = SecureStorage.pinBlob()!!
        assertNull(PinLock.unwrap("9999", storedSalt, wrapped))
        assertNull(PinLock.unwrap("12a4", storedSalt, wrapped))
        SecureStorage.installUnlockedKey(label, PinLock.unwrap("1234", storedSalt, wrapped)!!)
        assertContentEquals("session".toByteArray(), SecureStorage.unseal(label, resealed))

        SecureStorage.clearPinBlob()
        SecureStorage.forgetSealKey(label)
        assertNull(SecureStorage.pinBlob())
        assertFailsWith<IllegalArgumentException> { PinLock.wrap("12345", salt, key) }
    }

    @Test
    fun missesThrottleOnTheLadder() {
        var t = PinThrottle()
        repeat(4) { t = t.afterFailure(0) }
        assertFalse(t.isLocked(0))
        assertEquals(1, t.attemptsLeft())
        t = t.afterFailure(1_000)
        assertEquals(15_000, t.remainingLockMs(1_000))
        t = t.afterFailure(20_000)
        assertEquals(60_000, t.remainingLockMs(20_000))
        repeat(5) { t = t.afterFailure(0) }
        assertEquals(900_000, t.remainingLockMs(0))
        assertTrue(isValidPin("123456") && !isValidPin("12345"))
    }
}
