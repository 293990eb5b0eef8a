/*
 * Saves the given persona's id as the selected persona in settings.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry

internal suspend fun selectPersona(p: PersonaEntry) {
    SettingsManager.setSelectedPersonaId(p.id)
}
