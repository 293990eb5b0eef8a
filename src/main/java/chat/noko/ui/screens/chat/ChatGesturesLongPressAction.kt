/*
 * Hands the chosen SendLongPressAction to SettingsManager unchanged, suspending until its setter
 * returns.
 */
package chat.noko.ui.screens.chat

import chat.noko.core.SendLongPressAction
import chat.noko.core.SettingsManager

internal suspend fun chatGesturesLongPressAction(action: SendLongPressAction) {
    SettingsManager.setSendLongPressAction(action)
}
