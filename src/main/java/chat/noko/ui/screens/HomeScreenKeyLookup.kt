package chat.noko.ui.screens

/**
 * Maps an index to the key of the item at that index.
 */
class HomeScreenKeyLookup(
    private val key: (Triple<String, String, String>) -> String,
    private val items: List<Triple<String, String, String>>,
) : (Int) -> String {
    /**
     * Throws if index is outside items; callers pass indices taken from this same list.
     */
    override fun invoke(index: Int): String = key(items[index])
}
