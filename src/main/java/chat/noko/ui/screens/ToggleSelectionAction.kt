/*
 * Click handler that plays a tap and toggles one id in the selection, without checking whether
 * selection mode is active.
 */
package chat.noko.ui.screens

import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

internal class ToggleSelectionAction(
    private val haptics: NokoHaptics,
    private val selection: SelectionModeState,
    private val id: String
) : () -> Unit {
    override fun invoke() {
        haptics.tap()
        selection.toggle(id)
    }
}
