package chat.noko.ui.screens

import chat.noko.core.SettingsManager

/**
 * Clears the chat tour's pending flag when the tour was completed,
 * otherwise clears all pending tour flags.
 */
internal suspend fun clearTourPending(completed: Boolean) {
    // A completed tour clears only the chat flag; otherwise every pending tour flag is cleared.
    if (completed) SettingsManager.clearTourChatPending()
    else SettingsManager.clearAllToursPending()
}
