package chat.noko.ui.screens.explore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import chat.noko.model.ExploreTag

/** Composes one quick-tag chip for a LazyRow item. */
class QuickTagRowItem(
    private val items: List<ExploreTag>,
    private val selected: Set<String>,
    private val onToggle: (String) -> Unit,
) {
    /** Renders the quick tag at this LazyRow position. */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the LazyRow built over this same list, so it stays within items'
        // bounds.
        val tag = items[index]
        ExploreTagToggle(
            checked = tag.id in selected,
            onClick = remember(onToggle, tag) { TagToggleAction(onToggle, tag) },
            label = tag.label.ifBlank { tag.id },
        )
    }
}
