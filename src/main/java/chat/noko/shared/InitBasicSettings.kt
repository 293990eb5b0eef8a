/*
 * Suspending wrapper that runs SettingsManager.initBasic and returns its result.
 */
package chat.noko.shared

import chat.noko.core.SettingsManager

internal suspend fun initBasicSettings() = SettingsManager.initBasic()
