/*
 * Checked-change callback for a chat row: it plays the toggle haptic for the new value, then flips
 * the chat's selection whatever value arrives.
 */
package chat.noko.ui.screens

import chat.noko.model.ChatSessionMeta
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.toggle
import chat.noko.ui.util.SelectionModeState

private class SelectionToggleAction(
    private val haptics: NokoHaptics,
    private val selection: SelectionModeState,
    private val meta: ChatSessionMeta,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        haptics.toggle(it)
        selection.toggle(meta.id)
    }
}
