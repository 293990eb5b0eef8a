package chat.noko.core.platform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import chat.noko.core.PIN_LENGTH_DEFAULT
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Observable mirror of [PinLockStore] so UI reacts to changes; call [refresh] to re-read the store.
 */
object PinLockState {
    /**
     * Stays false until refresh runs, even if a PIN is already stored.
     */
    var configured: Boolean by mutableStateOf(false)
        internal set
    /** The PIN's digit length. */
    var length: Int by mutableStateOf(PIN_LENGTH_DEFAULT)
        internal set

    private val _locked = MutableStateFlow(false)

    /** True while a PIN is set and the session seal key is not in memory. */
    val locked: StateFlow<Boolean> = _locked

    /** Whether the session seal key is held in memory right now. */
    val hasToken: Boolean get() = SecureStorage.hasUnlockedKey("auth_session_v1")

    /**
     * Must be called after any store change, because the state does not watch the store itself.
     */
    fun refresh() {
        configured = PinLockStore.isConfigured()
        length = PinLockStore.configuredLength()
        _locked.value = configured && !PinLockStore.isUnlocked()
    }
}
