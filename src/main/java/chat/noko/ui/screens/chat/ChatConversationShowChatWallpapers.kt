/*
 * Passes the chat-wallpaper choice unchanged to SettingsManager, suspending until its setter
 * returns.
 */
package chat.noko.ui.screens.chat

import chat.noko.core.SettingsManager

internal suspend fun chatConversationShowChatWallpapers(value: Boolean) {
    SettingsManager.setShowChatWallpapers(value)
}
