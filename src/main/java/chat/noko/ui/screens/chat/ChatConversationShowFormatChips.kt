/*
 * Passes the format-chips choice unchanged to SettingsManager, suspending until its setter
 * returns.
 */
package chat.noko.ui.screens.chat

import chat.noko.core.SettingsManager

internal suspend fun chatConversationShowFormatChips(value: Boolean) {
    SettingsManager.setShowFormatChips(value)
}
