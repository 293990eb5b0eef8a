package chat.noko.shared

import androidx.compose.runtime.MutableState
import chat.noko.core.platform.PinLockStore
import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-engages the PIN lock on every emitted lock request, provided a PIN is
 * configured.
 */
internal class PinLockWatcher(
    private val pinError: MutableState<String?>,
    private val pinUnlocked: MutableState<Boolean>,
) : FlowCollector<Int> {
    /**
     * The emitted value is unused; only the fact of an emission matters.
     */
    override suspend fun emit(value: Int) {
        // Without a configured PIN, lock requests are ignored and the unlocked flag stays as it
        // is.
        if (PinLockStore.isConfigured()) {
            PinLockStore.lock()
            pinError.value = null
            pinUnlocked.value = false
        }
    }
}
