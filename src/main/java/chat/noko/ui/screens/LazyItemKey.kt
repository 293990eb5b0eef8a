/*
 * Turns a per-folder key lambda into an index lookup over items.
 */
package chat.noko.ui.screens

import chat.noko.model.ChatFolder

internal fun lazyItemKey(
    key: (ChatFolder) -> Any,
    items: List<ChatFolder>,
): (Int) -> Any = {
    key(items[it])
}
