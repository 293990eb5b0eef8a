/*
 * Suspending wrapper that hands clearing hidden creators straight to SettingsManager.
 */
package chat.noko.ui.screens.explore

import chat.noko.core.SettingsManager

internal suspend fun clearHiddenCreators() { SettingsManager.clearHiddenCreators() }
