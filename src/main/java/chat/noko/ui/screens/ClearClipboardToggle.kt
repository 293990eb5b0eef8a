/*
 * Saves the clear-clipboard setting by handing the value straight to SettingsManager.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager

internal suspend fun clearClipboardToggle(value: Boolean) { SettingsManager.setClearClipboard(value) }
