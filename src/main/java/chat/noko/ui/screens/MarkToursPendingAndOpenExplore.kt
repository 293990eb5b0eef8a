package chat.noko.ui.screens

import chat.noko.core.SettingsManager

// Mark tours pending, then open Explore.
private suspend fun markToursPendingAndOpenExplore(onOpenExplore: () -> Unit) {
    // The flag is set before Explore opens, so it is already pending when that screen appears.
    SettingsManager.setToursPending()
    onOpenExplore()
}
