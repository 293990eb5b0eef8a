/*
 * Passes the short-first-message warning choice unchanged to SettingsManager, suspending until it
 * returns.
 */
package chat.noko.ui.screens.chat

import chat.noko.core.SettingsManager

internal suspend fun chatNotificationsWarnShortFirstMessage(value: Boolean) {
    SettingsManager.setWarnShortFirstMessage(value)
}
