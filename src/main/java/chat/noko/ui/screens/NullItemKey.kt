/*
 * Provides key functions that ignore their item and always yield null.
 */
package chat.noko.ui.screens

private val NULL_ITEM_KEY: (Any?) -> Any? = { null }

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
