package chat.noko.ui.components

import chat.noko.model.PersonaEntry

/** Click handler that jumps from a persona row to its linked Explore card. */
internal class ShowInExploreAction(
    private val onShowInExplore: (String) -> Unit,
    private val entry: PersonaEntry,
) : () -> Unit {
    override operator fun invoke() {
        // Entries without a cardId jump using their own id instead.
        onShowInExplore(entry.cardId ?: entry.id)
    }
}
