/*
 * Checked-change handler for a selectable row: it gives haptic feedback for the new checked value,
 * then toggles the row's id in the selection.
 */
package chat.noko.ui.screens

import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.toggle
import chat.noko.ui.util.SelectionModeState

internal class ToggleHapticSelection(
    private val haptics: NokoHaptics,
    private val selection: SelectionModeState,
    private val id: String
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        haptics.toggle(checked)
        // Called whatever checked is, so the selection state, not the checked argument, decides
        // the outcome.
        selection.toggle(id)
    }
}
