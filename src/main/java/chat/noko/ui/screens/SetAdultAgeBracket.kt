package chat.noko.ui.screens

import chat.noko.core.AgeBracket
import chat.noko.core.SettingsManager

/**
 * Changes only the bracket; any existing under-13 lockout stays as it was.
 */
private suspend fun setAdultAgeBracket() {
    SettingsManager.setAgeBracket(AgeBracket.Adult)
}
