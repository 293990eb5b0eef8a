package chat.noko.ui.components

internal class ShowInExploreAction(
    private val onShowInExplore: (String) -> Unit,
    private val entry: chat.noko.model.PersonaEntry
) : () -> Unit {
    /**
     * Only the persona id is passed on, not the whole entry.
     */
    override fun invoke() {
        onShowInExplore(entry.id)
    }
}
