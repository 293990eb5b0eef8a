package chat.noko.ui.screens

import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

/** Tap on a Persona card — toggles selection in selection mode, otherwise opens editor. */
internal class PersonaEditAction(
    private val selection: SelectionModeState,
    private val entry: PersonaEntry,
    private val haptics: NokoHaptics,
    private val onEdit: (String) -> Unit,
) {
    /**
     * In selection mode a tap only toggles, with no haptic tap and no editor; outside it, the tap
     * plays haptics and opens the editor for this id.
     */
    operator fun invoke() {
        if (selection.isActive) {
            selection.toggle(entry.id)
        } else {
            haptics.tap()
            onEdit(entry.id)
        }
    }
}
