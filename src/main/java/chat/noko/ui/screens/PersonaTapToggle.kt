/*
 * Handles a tap on a persona card: haptic feedback first, then the persona's id is toggled in the
 * shared selection state.
 */
package chat.noko.ui.screens

import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

/** Haptic tap, then toggles the persona's selection. */
internal class PersonaTapToggle(
    private val haptics: NokoHaptics,
    private val selection: SelectionModeState,
    private val entry: PersonaEntry,
) {
    operator fun invoke() {
        haptics.tap()
        selection.toggle(entry.id)
    }
}
