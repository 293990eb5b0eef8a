package chat.noko.ui.screens

import chat.noko.core.SettingsManager

/**
 * Sets only the lockout; the stored age bracket stays unchanged.
 */
private suspend fun lockUnder13() {
    SettingsManager.setUnder13Lockout(true)
}
