package chat.noko.ui.screens.explore

import chat.noko.model.ExploreTag

/** Maps a quick-tag item index to its content type. */
class QuickTagRowContentType(
    private val contentType: (ExploreTag) -> Any?,
    private val items: List<ExploreTag>,
) : (Int) -> Any? {
    /** Returns the content type for this row position. */
    override fun invoke(index: Int) = contentType(items[index])
}
