/*
 * Saves false to the setting that controls the short first message warning.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager

internal suspend fun disableShortFirstMessageWarning() {
    SettingsManager.setWarnShortFirstMessage(false)
}
