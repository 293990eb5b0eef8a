/*
 * Click handler for a draft row: in selection mode it toggles the row, and otherwise it plays a
 * tap and opens the editor.
 */
package chat.noko.ui.screens

import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

internal class EditOrToggleAction(
    private val selection: SelectionModeState,
    private val id: String,
    private val haptics: NokoHaptics,
    private val onEdit: (String) -> Unit,
    private val item: CharacterAuthoringDraft
) : () -> Unit {
    override fun invoke() {
        if (selection.isActive) selection.toggle(id) else {
            haptics.tap()
            // Opens the editor with the draft's own id, while the toggle uses the id passed to the
            // constructor.
            onEdit(item.id)
        }
    }
}
