package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.core.UpdateManager

// Force the update banner to show.
internal suspend fun forceUpdateDebug() {
    // Drop any prior dismissal so the banner re-shows.
    SettingsManager.setUpdateDismissedVersion("")
    // Runs after the dismissal is cleared, so an earlier dismissal cannot hide the forced banner.
    UpdateManager.debugForce(true, false)
}
