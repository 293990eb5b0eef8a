package chat.noko.ui.screens

/**
 * Gives every item a null key, so items are tracked by position.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
