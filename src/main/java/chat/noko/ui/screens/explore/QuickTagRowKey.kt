package chat.noko.ui.screens.explore

import chat.noko.model.ExploreTag

/** Maps a quick-tag item index to its item key. */
class QuickTagRowKey(
    private val key: (ExploreTag) -> Any,
    private val items: List<ExploreTag>,
) : (Int) -> Any {
    /** Returns the key for this row position. */
    override fun invoke(index: Int) = key(items[index])
}
