package chat.noko.ui.components

import chat.noko.model.PersonaEntry

/** Click handler that jumps from a persona row to its linked Explore card. */
internal class ShowInExploreAction(
    private val onShowInExplore: (String) -> Unit,
    private val entry: PersonaEntry,
) : () -> Unit {
    /**
     * Only the persona id is passed on, not the whole entry: a character adopted from Explore is
     * stored under its card's id.
     */
    override operator fun invoke() {
        onShowInExplore(entry.id)
    }
}
