/*
 * Suspending wrapper passing one creator id straight to SettingsManager.unhideCreator.
 */
package chat.noko.ui.screens.explore

import chat.noko.core.SettingsManager

internal suspend fun unhideCreator(id: String) { SettingsManager.unhideCreator(id) }
