/*
 * Serializable copy of a baseline's current and pending entries; both default to null.
 */
package chat.noko.ui.screens

import chat.noko.model.PersonaEntry

import kotlinx.serialization.Serializable

@Serializable
internal data class PersistedEditorBaselineSnapshot(
    val current: PersonaEntry? = null,
    val pending: PersonaEntry? = null,
)
