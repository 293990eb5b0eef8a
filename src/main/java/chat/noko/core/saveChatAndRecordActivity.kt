package chat.noko.core

import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

/**
 * The file write, index commit, cache seed and blob cleanup run under one lock, so concurrent
 * saves cannot interleave them.
 */
private suspend fun ChatStorage.saveChatAndRecordActivity(chatId: String, messages: List<ChatMessage>, meta: ChatSessionMeta) {
    mutex.withLock {
        writeSealedList(chatFile(chatId), messages, ChatMessage.serializer())
        val prev = _recentChats.value
        // Preserve pin/folder state from the existing index entry so a plain
        // save does not wipe it.
        val existing = prev.firstOrNull { it.id == meta.id }
        val merged = if (existing == null) meta else meta.copy(
            pinned = existing.pinned || meta.pinned,
            folderId = existing.folderId,
        )
        // Old entry is dropped before re-adding, so the index never holds duplicate ids; newest
        // updatedAt sorts first before capping.
        val updated = capRecents((prev.filterNot { it.id == meta.id } + merged).sortedByDescending { it.updatedAt })
        commitIndex(updated)
        // Just-written data is current: seed the read cache.
        cachePut(chatId, messages)
        // Runs after the index commit, comparing old and new lists so blobs of entries capped out
        // are removed.
        deleteDroppedBlobs(prev, updated)
    }
    // Recorded outside the lock, as a local calendar date string, after every save.
    SettingsManager.recordActivityDay(
        Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
    )
}
