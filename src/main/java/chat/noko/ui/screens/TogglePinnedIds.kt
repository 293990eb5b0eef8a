/*
 * Toggles the pin of each given id in turn through ChatStorage.
 */
package chat.noko.ui.screens

import chat.noko.core.ChatStorage

internal suspend fun togglePinnedIds(ids: Set<String>) {
    ids.forEach { ChatStorage.togglePin(it) }
}
