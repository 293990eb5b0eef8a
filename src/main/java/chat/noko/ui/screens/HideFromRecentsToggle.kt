/*
 * Saves the hide-from-recents setting by handing the value straight to SettingsManager.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager

internal suspend fun hideFromRecentsToggle(value: Boolean) { SettingsManager.setHideFromRecents(value) }
