/*
 * Launches a coroutine in the receiver scope that deletes the given folder by its id.
 */
package chat.noko.ui.screens

import chat.noko.core.ChatStorage
import chat.noko.model.ChatFolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.deleteFolder(folder: ChatFolder) {
    launch { ChatStorage.deleteFolder(folder.id) }
}
