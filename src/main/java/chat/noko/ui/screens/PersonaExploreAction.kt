package chat.noko.ui.screens

import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.NokoHaptics

/** Explore action — haptic tap, then passes the persona id to the explore callback. */
internal class PersonaExploreAction(
    private val haptics: NokoHaptics,
    private val exploreTap: (String) -> Unit,
    private val entry: PersonaEntry,
) {
    /**
     * The callback receives only the persona id, never the whole entry.
     */
    operator fun invoke() {
        haptics.tap()
        exploreTap(entry.id)
    }
}
