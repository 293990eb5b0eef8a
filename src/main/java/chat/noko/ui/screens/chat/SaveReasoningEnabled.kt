/*
 * Suspending pass-through that stores the reasoning flag through SettingsManager and returns that
 * call's result.
 */
package chat.noko.ui.screens.chat

import chat.noko.core.SettingsManager

internal suspend fun saveReasoningEnabled(enabled: Boolean) = SettingsManager.setReasoningEnabled(enabled)
