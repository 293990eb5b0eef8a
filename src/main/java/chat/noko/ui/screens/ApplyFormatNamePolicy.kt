/*
 * Suspending callback that saves the format-name policy flag to SettingsManager.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager

val applyFormatNamePolicy: suspend (Boolean) -> Unit = { value ->
    SettingsManager.setCharacterPolicyFormatName(value)
}
