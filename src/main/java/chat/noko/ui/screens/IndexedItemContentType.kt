package chat.noko.ui.screens

import chat.noko.core.api.MineCard

private class IndexedItemContentType(
    private val items: List<MineCard>,
) : (Int) -> Any? {
    /**
     * Returning null gives every row the same default content type.
     */
    override operator fun invoke(index: Int): Any? {
        // Items share no content type; the lookup only checks the index.
        items[index]
        return null
    }
}
