/*
 * Suspending callback that saves the HTML-strip policy flag to SettingsManager.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager

val applyHtmlStripPolicy: suspend (Boolean) -> Unit = { value ->
    SettingsManager.setCharacterPolicyHtmlStrip(value)
}
