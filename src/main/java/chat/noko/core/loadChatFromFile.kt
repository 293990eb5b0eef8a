package chat.noko.core

import chat.noko.model.ChatMessage

/**
 * A missing or unreadable file yields null and leaves the cache untouched, so only successful
 * reads are cached.
 */
private fun ChatStorage.loadChatFromFile(chatId: String): List<ChatMessage>? {
    val result = readSealedList(chatFile(chatId), ChatMessage.serializer())
    if (result != null) cachePut(chatId, result)
    return result
}
