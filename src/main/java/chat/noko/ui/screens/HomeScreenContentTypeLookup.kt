package chat.noko.ui.screens

/**
 * Maps an index to the content type of the item at that index.
 */
class HomeScreenContentTypeLookup(
    private val contentType: (UpcomingCharacter) -> String,
    private val items: List<UpcomingCharacter>,
) : (Int) -> String {
    /**
     * Rows that share a content type can reuse each other's composition; an out-of-range index
     * throws.
     */
    override fun invoke(index: Int): String = contentType(items[index])
}
