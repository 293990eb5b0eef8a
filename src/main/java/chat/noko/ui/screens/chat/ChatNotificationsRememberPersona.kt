/*
 * Passes the remember-persona choice unchanged to SettingsManager, suspending until its setter
 * returns.
 */
package chat.noko.ui.screens.chat

import chat.noko.core.SettingsManager

internal suspend fun chatNotificationsRememberPersona(value: Boolean) {
    SettingsManager.setRememberChatPersona(value)
}
