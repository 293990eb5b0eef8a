/*
 * Turns an index into a list key by passing the index and its card to key.
 */
package chat.noko.ui.screens

import chat.noko.core.api.MineCard

private class IndexedItemKey(
    private val key: (Int, MineCard) -> Any,
    private val items: List<MineCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
