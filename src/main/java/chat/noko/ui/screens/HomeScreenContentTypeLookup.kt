package chat.noko.ui.screens

/**
 * Maps an index to the content type of the item at that index.
 */
class HomeScreenContentTypeLookup(
    private val contentType: (Triple<String, String, String>) -> String,
    private val items: List<Triple<String, String, String>>,
) : (Int) -> String {
    /**
     * Rows that share a content type can reuse each other's composition; an out-of-range index
     * throws.
     */
    override fun invoke(index: Int): String = contentType(items[index])
}
