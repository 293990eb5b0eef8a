/*
 * Turns a lazy-list index into a key built from that index and its item.
 */
package chat.noko.ui.screens

class ModelListItemKey<T>(private val key: (Int, T) -> Any, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
