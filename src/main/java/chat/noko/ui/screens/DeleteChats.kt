package chat.noko.ui.screens

import chat.noko.core.ChatStorage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launched in this scope, so the deletion is cancelled if the scope ends first.
 */
internal fun CoroutineScope.deleteChats(ids: Set<String>) {
    // Deletes all selected chats in a single call.
    launch { ChatStorage.deleteChats(ids) }
}
