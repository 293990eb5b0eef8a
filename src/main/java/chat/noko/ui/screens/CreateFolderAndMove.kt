package chat.noko.ui.screens

import chat.noko.core.ChatStorage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Create a folder then move the selected chats into it. */
internal fun CoroutineScope.createFolderAndMove(name: String, ids: Set<String>) {
    // Both steps run in one coroutine so the move always waits for the created folder's id.
    launch {
        // If creation throws, the chats are never moved.
        val folder = ChatStorage.createFolder(name)
        ChatStorage.setChatsFolder(ids, folder.id)
    }
}
