/*
 * Writes one flag to SettingsManager's trim-emojis setting, then to its structure-actions setting,
 * in that order.
 */
package chat.noko.ui.screens.chat

import chat.noko.core.SettingsManager

internal suspend fun saveNokoPolkitOptions(enabled: Boolean) {
    SettingsManager.setNokoPolkitTrimEmojis(enabled)
    SettingsManager.setNokoPolkitStructureActions(enabled)
}
