package chat.noko.core.platform

import chat.noko.core.PinLock
import chat.noko.core.auth.AuthManager

/**
 * PIN lock glue over PinLock (crypto) and SecureStorage (seal key slot + PIN blob),
 * driving the session-seal key that AuthManager uses for the stored session.
 */
object PinLockStore {
    val supported: Boolean = true

    fun isConfigured(): Boolean = SecureStorage.pinBlob() != null

    /** True when the session can be unsealed: either PIN is off or the seal key is in memory. */
    fun isUnlocked(): Boolean = !isConfigured() || SecureStorage.hasUnlockedKey("auth_session_v1")

    /** Enable (or change) the PIN for the current session. */
    suspend fun configure(pin: String) {
        // Rotating first means a changed PIN never unwraps the old key; the key bytes are wiped
        // below whether wrapping succeeds or throws.
        val dek = SecureStorage.rotateSealKeyBytes("auth_session_v1")
        try {
            val salt = PinLock.newSalt()
            val wrapped = PinLock.wrap(pin, salt, dek)
            // The PIN length is kept so configuredLength can report it without the PIN.
            SecureStorage.storePinBlob(salt, wrapped, pin.length)
        } finally {
            dek.fill(0)
        }
        // Re-seal the stored session under the rotated key.
        AuthManager.resealSession()
        PinLockState.refresh()
    }

    /** Bring the seal key back into memory with the PIN. */
    suspend fun unlock(pin: String): Boolean {
        // Returns true with no PIN set, so callers treat an unconfigured lock as already unlocked.
        val (salt, wrapped) = SecureStorage.pinBlob() ?: return true // no PIN -> nothing to do
        // A null unwrap means a wrong PIN; nothing is installed and false is returned.
        val dek = PinLock.unwrap(pin, salt, wrapped) ?: return false
        try {
            SecureStorage.installUnlockedKey("auth_session_v1", dek)
        } finally {
            dek.fill(0)
        }
        PinLockState.refresh()
        return true
    }

    /** Lock now: drop the seal key so the sealed session is unreadable until the next PIN unlock. */
    fun lock() {
        SecureStorage.lockSealKey("auth_session_v1")
        PinLockState.refresh()
    }

    /** The configured PIN's digit count. */
    fun configuredLength(): Int = SecureStorage.pinLength()

    /**
     * Forgotten-PIN recovery: clear the PIN blob and the seal key, then sign out locally.
     */
    suspend fun reset() {
        SecureStorage.clearPinBlob()
        // With the PIN blob and seal key both gone the sealed session can never be read again, so
        // signing out locally follows.
        SecureStorage.forgetSealKey("auth_session_v1")
        AuthManager.signOutLocal()
        PinLockState.refresh()
    }

    /** Turn the PIN off, keeping the seal key in the Keychain again. */
    suspend fun disable() {
        if (!isConfigured()) return
        // Move the seal key back to a plain Keychain slot, drop the PIN blob,
        // then re-seal the stored session.
        SecureStorage.demoteToKeychain("auth_session_v1")
        SecureStorage.clearPinBlob()
        AuthManager.resealSession()
        PinLockState.refresh()
    }
}
