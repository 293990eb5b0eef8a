package chat.noko.ui.screens

import chat.noko.core.SettingsManager

// Clear the age bracket and lift the under-13 lockout.
private suspend fun resetAgeGate() {
    // Both calls are needed; clearing the bracket alone would leave an existing lockout set.
    SettingsManager.setAgeBracket(null)
    SettingsManager.setUnder13Lockout(false)
}
