/*
 * Saves the screen-security setting by handing the value straight to SettingsManager.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager

internal suspend fun screenSecurityToggle(value: Boolean) { SettingsManager.setScreenSecurity(value) }
