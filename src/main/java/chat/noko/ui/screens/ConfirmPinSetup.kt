/*
 * Saves the confirmed PIN to PinLockStore first, then marks it configured, clears the held first
 * entry and leaves setup mode before the confirm haptic.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.platform.PinLockStore
import chat.noko.ui.platform.NokoHaptics

internal suspend fun confirmPinSetup(
    pin: String, haptics: NokoHaptics,
    pinConfigured: MutableState<Boolean>,
    pinFirst: MutableState<String>,
    pinSetup: MutableState<PinScreenMode?>,
) {
    PinLockStore.configure(pin)
    pinConfigured.value = true
    pinFirst.value = ""
    pinSetup.value = null
    haptics.confirm()
}
