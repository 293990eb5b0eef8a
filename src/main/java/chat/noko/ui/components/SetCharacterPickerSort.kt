/*
 * Forwards a character picker sort value to SettingsManager, suspending until that call returns.
 */
package chat.noko.ui.components

internal suspend fun setCharacterPickerSort(value: String) {
    chat.noko.core.SettingsManager.setCharacterPickerSort(value)
}
