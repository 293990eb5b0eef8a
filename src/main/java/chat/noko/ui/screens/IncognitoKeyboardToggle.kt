/*
 * Saves the incognito-keyboard setting by handing the value straight to SettingsManager.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager

internal suspend fun incognitoKeyboardToggle(value: Boolean) { SettingsManager.setIncognitoKeyboard(value) }
