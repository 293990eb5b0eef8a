/*
 * Passes the show-names choice unchanged to SettingsManager, suspending until its setter returns.
 */
package chat.noko.ui.screens.chat

import chat.noko.core.SettingsManager

internal suspend fun chatConversationShowNames(value: Boolean) {
    SettingsManager.setShowNames(value)
}
