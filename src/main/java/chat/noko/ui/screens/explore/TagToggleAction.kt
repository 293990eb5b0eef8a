package chat.noko.ui.screens.explore

import chat.noko.model.ExploreTag

/** Toggles one remembered tag chip. */
internal class TagToggleAction(
    private val onToggle: (String) -> Unit,
    private val tag: ExploreTag,
) : () -> Unit {
    /** Toggles the represented tag. */
    override fun invoke() = onToggle(tag.id)
}
