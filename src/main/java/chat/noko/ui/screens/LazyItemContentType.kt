/*
 * Turns a per-folder content-type lambda into an index lookup over items.
 */
package chat.noko.ui.screens

import chat.noko.model.ChatFolder

internal fun lazyItemContentType(
    contentType: (ChatFolder) -> Any?,
    items: List<ChatFolder>,
): (Int) -> Any? = {
    contentType(items[it])
}
