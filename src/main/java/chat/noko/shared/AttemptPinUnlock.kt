/*
 * Tries a PIN against the stored lock unless throttled; success resets throttle and error and
 * unlocks, while failure records the attempt and shows pinWrong.
 */
package chat.noko.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import chat.noko.core.PinThrottle
import chat.noko.core.platform.PinLockStore

internal suspend fun attemptPinUnlock(
    pin: String,
    pinWrong: String,
    pinThrottle: MutableState<PinThrottle>,
    pinError: MutableState<String?>,
    pinUnlocked: MutableState<Boolean>,
    pinErrorNonce: MutableIntState,
) {
    // While throttled, the attempt is dropped and no error is set.
    if (pinThrottle.value.isLocked(nowMs())) return
    if (PinLockStore.unlock(pin)) {
        pinThrottle.value = PinThrottle()
        pinError.value = null
        pinUnlocked.value = true
    } else {
        pinThrottle.value = pinThrottle.value.afterFailure(nowMs())
        pinError.value = pinWrong
        // The counter changes even when the same error text repeats, so observers can see each
        // failure.
        pinErrorNonce.intValue = pinErrorNonce.intValue + 1
    }
}
