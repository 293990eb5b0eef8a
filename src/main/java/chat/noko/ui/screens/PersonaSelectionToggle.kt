package chat.noko.ui.screens

import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.toggle
import chat.noko.ui.util.SelectionModeState

/** Checkbox change in selection mode — haptic feedback for the new value, then selection toggle. */
internal class PersonaSelectionToggle(
    private val haptics: NokoHaptics,
    private val selection: SelectionModeState,
    private val entry: PersonaEntry,
) {
    /**
     * The haptic call is passed the checkbox's new value, so feedback can differ between checking
     * and unchecking; the selection toggle ignores it.
     */
    operator fun invoke(it: Boolean) {
        toggle(haptics, it)
        selection.toggle(entry.id)
    }
}
