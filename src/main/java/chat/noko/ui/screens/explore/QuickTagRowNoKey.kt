package chat.noko.ui.screens.explore

/** Default content type for quick-tag items: none. */
object QuickTagRowNoKey : (Any?) -> Nothing? {
    /** Returns no content type for the given item. */
    override fun invoke(item: Any?) = null
}
