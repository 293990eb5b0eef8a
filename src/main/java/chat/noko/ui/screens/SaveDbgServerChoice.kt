/*
 * Passes a debug server choice straight to SettingsManager; being private and suspend, it is
 * callable only from coroutines in this file.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.core.platform.DbgServerChoice

// Persist the chosen DbgServerChoice.
private suspend fun saveDbgServerChoice(choice: DbgServerChoice) {
    SettingsManager.setDbgServerChoice(choice)
}
