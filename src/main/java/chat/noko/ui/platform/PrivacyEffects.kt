/*
 * Collects three privacy settings as Compose state and passes each value to its matching Apply
 * composable, which runs again whenever that setting changes.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import chat.noko.core.SettingsManager

@Composable
fun ApplyPrivacyEffects(initialScreenSecurity: Boolean = false) {
    // Only screen security uses the caller's starting value; the other two start false until their
    // flows emit.
    val screenSecurity by SettingsManager.screenSecurity.collectAsState(initial = initialScreenSecurity)
    val hideFromRecents by SettingsManager.hideFromRecents.collectAsState(initial = false)
    val clearClipboard by SettingsManager.clearClipboard.collectAsState(initial = false)
    ApplyScreenSecurity(screenSecurity)
    ApplyHideFromRecents(hideFromRecents)
    ApplyClipboardClearOnBackground(clearClipboard)
}
