/*
 * Passes each store call straight to ChatStorage with the same chat id and arguments and returns
 * its result; cachedChat is the only call without suspension.
 */
package chat.noko.core

import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta

/** Default [ChatSessionStore] backed by [ChatStorage]. */
object DefaultChatSessionStore : ChatSessionStore {
    override suspend fun saveChat(chatId: String, messages: List<ChatMessage>, meta: ChatSessionMeta) =
        ChatStorage.saveChat(chatId, messages, meta)
    override fun cachedChat(chatId: String): List<ChatMessage>? = ChatStorage.cachedChat(chatId)
    override suspend fun loadChat(chatId: String): List<ChatMessage>? = ChatStorage.loadChat(chatId)
}
