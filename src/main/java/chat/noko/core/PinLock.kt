package chat.noko.core

import chat.noko.core.platform.requireAlgorithm
import chat.noko.core.platform.secureRandomBytes
import dev.whyoleg.cryptography.BinarySize.Companion.bytes
import dev.whyoleg.cryptography.algorithms.AES
import dev.whyoleg.cryptography.algorithms.PBKDF2
import dev.whyoleg.cryptography.algorithms.SHA256

/**
 * PIN wrap/unwrap primitives (cryptography-kotlin): the PIN is stretched with
 * PBKDF2-HMAC-SHA256 into an AES-GCM key that encrypts the seal key.
 * [isValidPin] enforces the accepted PIN lengths (4 or 6 digits).
 */
object PinLock {
    /** Fresh random salt for a new wrap, via [secureRandomBytes]. */
    fun newSalt(): ByteArray = secureRandomBytes(PIN_SALT_BYTES)

    suspend fun wrap(pin: String, salt: ByteArray, sealKey: ByteArray): ByteArray {
        // Wrapping rejects a bad PIN by throwing, while unwrap answers null for the same input.
        require(isValidPin(pin)) { "pin must be one of ${PIN_LENGTHS} digits" }
        val key = aesKey(derive(pin, salt))
        return key.cipher().encrypt(sealKey)
    }

    /**
     * Unwrap returns null on an invalid or wrong PIN (GCM tag failure) rather
     * than throwing.
     */
    suspend fun unwrap(pin: String, salt: ByteArray, wrapped: ByteArray): ByteArray? {
        if (!isValidPin(pin)) return null
        // Any decrypt failure, including a GCM tag mismatch from a wrong PIN or tampered data,
        // becomes null.
        return runCatching {
            aesKey(derive(pin, salt)).cipher().decrypt(wrapped)
        }.getOrNull()
    }

    // PBKDF2-HMAC-SHA256 over the PIN, yielding a 32-byte AES key.
    private suspend fun derive(pin: String, salt: ByteArray): ByteArray =
        requireAlgorithm(PBKDF2).secretDerivation(
            digest = SHA256,
            iterations = PIN_ITERATIONS,
            outputSize = 32.bytes,
            salt = salt,
        ).deriveSecretToByteArray(pin.encodeToByteArray())

    /**
     * The raw 32 bytes from PBKDF2 are decoded directly as an AES-256 GCM key.
     */
    private suspend fun aesKey(raw: ByteArray): AES.GCM.Key =
        requireAlgorithm(AES.GCM).keyDecoder().decodeFromByteArray(AES.Key.Format.RAW, raw)
}

/** PBKDF2-HMAC-SHA256 iteration count for the PIN wrap. */
private const val PIN_ITERATIONS = 600_000

private const val PIN_SALT_BYTES = 16

/**
 * Misses allowed before the first lockout step engages.
 */
const val PIN_MAX_ATTEMPTS = 5

/**
 * Escalating lockout steps — after [PIN_MAX_ATTEMPTS] consecutive
 * wrong PINs the lock engages at the first step and grows per
 * further miss, capped at the last.
 */
private val LOCKOUT_LADDER_MS = longArrayOf(15_000L, 60_000L, 300_000L, 900_000L)

/** The PIN lengths accepted by [isValidPin]. */
val PIN_LENGTHS = listOf(4, 6)

/** The default PIN length. */
const val PIN_LENGTH_DEFAULT = 6

/**
 * True when [pin] is an accepted-length, digits-only PIN.
 */
fun isValidPin(pin: String): Boolean = pin.length in PIN_LENGTHS && pin.all { it in '0'..'9' }

/**
 * Escalating-lockout state machine: answers whether a try is allowed and
 * how the counts move on a miss.
 */
data class PinThrottle(
    val failedAttempts: Int = 0,
    /** Millis until which tries are refused. */
    val lockedUntilMs: Long = 0L,
) {
    /**
     * Clamped at zero so an expired lock reads as none rather than negative.
     */
    fun remainingLockMs(nowMs: Long): Long =
        (lockedUntilMs - nowMs).coerceAtLeast(0L)

    fun isLocked(nowMs: Long): Boolean = remainingLockMs(nowMs) > 0L

    /** Tries left before the next lockout step (0 = the next miss locks). */
    fun attemptsLeft(): Int = (PIN_MAX_ATTEMPTS - failedAttempts).coerceAtLeast(0)

    /**
     * State after a wrong unwrap at [nowMs]: the count climbs, and once
     * it reaches [PIN_MAX_ATTEMPTS] a lock engages lasting the ladder
     * step for that miss (growing, then capped).
     */
    fun afterFailure(nowMs: Long): PinThrottle {
        val next = failedAttempts + 1
        if (next < PIN_MAX_ATTEMPTS) return copy(failedAttempts = next)
        // Example: the fifth miss gives step 0 (15 s), the sixth step 1 (60 s), and the eighth
        // onward stays at 900 s.
        val step = (next - PIN_MAX_ATTEMPTS).coerceAtMost(LOCKOUT_LADDER_MS.size - 1)
        // A fresh instance replaces any earlier lock, and the failure count keeps climbing so
        // later misses pick higher steps.
        return PinThrottle(failedAttempts = next, lockedUntilMs = nowMs + LOCKOUT_LADDER_MS[step])
    }
}
