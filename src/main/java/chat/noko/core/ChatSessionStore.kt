package chat.noko.core

import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta

/**
 * Persistence surface [ChatSessionController] writes to and restores from: suspending
 * `saveChat`/`loadChat`, plus a synchronous `cachedChat` read that needs no
 * suspension point.
 */
interface ChatSessionStore {
    /**
     * Callers should expect the stored index entry to keep its existing folder and pinned state
     * rather than take them only from meta.
     */
    suspend fun saveChat(chatId: String, messages: List<ChatMessage>, meta: ChatSessionMeta)
    fun cachedChat(chatId: String): List<ChatMessage>?
    suspend fun loadChat(chatId: String): List<ChatMessage>?
}
