/*
 * Disables the PIN lock in PinLockStore, then clears pinConfigured for the UI and plays the off
 * haptic.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.platform.PinLockStore
import chat.noko.ui.platform.NokoHaptics

internal suspend fun pinDisable(pinConfigured: MutableState<Boolean>, haptics: NokoHaptics) {
    PinLockStore.disable()
    pinConfigured.value = false
    haptics.toggleOff()
}
