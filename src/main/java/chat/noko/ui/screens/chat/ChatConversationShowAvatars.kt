/*
 * Passes the show-avatars choice unchanged to SettingsManager, suspending until its setter
 * returns.
 */
package chat.noko.ui.screens.chat

import chat.noko.core.SettingsManager

internal suspend fun chatConversationShowAvatars(value: Boolean) {
    SettingsManager.setShowAvatars(value)
}
