package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager
import chat.noko.ui.components.pollWebCheckout

internal suspend fun pollHaloUpsell(polling: MutableState<Boolean>) {
    if (!polling.value) return
    // Refreshes the profile on every tick and never reports completion early.
    pollWebCheckout {
        runCatching { AuthManager.refreshProfile() }
        // Always returning false keeps polling until pollWebCheckout ends on its own terms.
        false
    }
    // Reset once polling finishes.
    polling.value = false
}
