package chat.noko.ui.screens

import chat.noko.core.ChatStorage

import kotlinx.coroutines.CoroutineScope

// Moves the given chats into the given folder.
internal class SetChatsFolderAction(private val ids: Set<String>, private val folderId: String) :
    suspend (CoroutineScope) -> Unit {
    /**
     * Runs inside the caller's coroutine scope; the scope itself is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        ChatStorage.setChatsFolder(ids, folderId)
    }
}
