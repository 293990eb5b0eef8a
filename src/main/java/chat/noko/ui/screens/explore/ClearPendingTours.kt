/*
 * Clears settings flags for pending tours: only the explore tour flag when completed is true,
 * otherwise clearAllToursPending runs instead.
 */
package chat.noko.ui.screens.explore

import chat.noko.core.SettingsManager

internal suspend fun clearPendingTours(completed: Boolean) {
    if (completed) {
        SettingsManager.clearTourExplorePending()
    } else {
        SettingsManager.clearAllToursPending()
    }
}
