/*
 * Suspending pass-through that stores the reply length string through SettingsManager and returns
 * that call's result.
 */
package chat.noko.ui.screens.chat

import chat.noko.core.SettingsManager

internal suspend fun saveReplyLength(value: String) = SettingsManager.setReplyLength(value)
