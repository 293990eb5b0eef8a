package chat.noko.ui.screens

/** Returns null for every item. */
object HomeScreenNullKey : (Any?) -> Nothing? {
    /**
     * Used where no key is wanted, so each item falls back to position-based identity.
     */
    override fun invoke(item: Any?): Nothing? = null
}
