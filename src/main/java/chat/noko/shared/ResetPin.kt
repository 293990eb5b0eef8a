/*
 * Clears the stored PIN through PinLockStore.reset, then restores a fresh throttle, clears the
 * error and leaves the app unlocked.
 */
package chat.noko.shared

import androidx.compose.runtime.MutableState
import chat.noko.core.PinThrottle
import chat.noko.core.platform.PinLockStore

internal suspend fun resetPin(
    pinThrottle: MutableState<PinThrottle>,
    pinError: MutableState<String?>,
    pinUnlocked: MutableState<Boolean>,
) {
    PinLockStore.reset()
    pinThrottle.value = PinThrottle()
    pinError.value = null
    pinUnlocked.value = true
}
