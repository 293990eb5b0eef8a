package chat.noko.ui.screens

import chat.noko.core.SettingsManager

// Under 13 lockout: persists the lockout flag.
private suspend fun under13Lockout() {
    // The flag is written as true here and nothing in this file clears it.
    SettingsManager.setUnder13Lockout(true)
}
