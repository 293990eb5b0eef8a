/*
 * Keeps chat history and its index on disk. Every file is sealed by SecureStorage under one label
 * and written with FileUtils.writeAtomically. The index and folder lists are read once when the
 * object initialises, then held in StateFlows that each change updates only after its file write
 * returns. All writers and chat loads share one mutex, so an index edit, its file write and the
 * removal of dropped chat files happen as one step. The message cache has its own lock because
 * cachedChat reads it without the mutex.
 */
package chat.noko.core

import chat.noko.core.platform.AppPaths
import chat.noko.core.platform.SecureStorage
import chat.noko.model.ChatFolder
import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import chat.noko.model.nokoJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import okio.Path
import kotlin.time.Clock

/**
 * Saved chats: one sealed file per chat in the chats folder, a sealed index of recent chats and a
 * sealed list of folders. Recently used chats are kept in a small read cache.
 */
object ChatStorage {
    /**
     * Shared by the chat files, the index and the folder list alike.
     */
    private const val SEAL_LABEL_CHATS = "chats_v1"
    /**
     * Enforced by capRecents, but pinned entries are always kept and can push the count higher.
     */
    private const val MAX_RECENTS = 200
    /**
     * The most chat message lists held in memory at once.
     */
    private const val CACHE_SIZE = 8

    /**
     * Not reentrant: code running under it must not call another method here that takes it.
     */
    internal val mutex = Mutex()

    private val indexFile: Path get() = AppPaths.chats / "recents.sealed"
    private val foldersFile: Path get() = AppPaths.chats / "folders.sealed"

    /**
     * Read at object initialisation. A missing, unsealable or undecodable index starts as an empty
     * list and is overwritten on the next commit.
     */
    internal val _recentChats = MutableStateFlow(readSealedList(indexFile, ChatSessionMeta.serializer()).orEmpty())
    val recentChats: StateFlow<List<ChatSessionMeta>> = _recentChats

    private val _folders = MutableStateFlow(readSealedList(foldersFile, ChatFolder.serializer()).orEmpty())
    val folders: StateFlow<List<ChatFolder>> = _folders

    // Access order, so the least recently read chat is dropped first.
    private val cache = object : LinkedHashMap<String, List<ChatMessage>>(CACHE_SIZE, 0.75f, true) {
        // Checked after each insert. With access order on, the entry dropped is the least recently
        // read or written one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<ChatMessage>>) = size > CACHE_SIZE
    }

    /**
     * Every chat file path passes requireSafeFileName before the id becomes part of the path.
     */
    internal fun chatFile(chatId: String): Path {
        requireSafeFileName(chatId)
        return AppPaths.chats / "$chatId.chat"
    }

    /** The list sealed in [path], or null when it is missing or cannot be unsealed or decoded. */
    internal fun <T> readSealedList(path: Path, serializer: KSerializer<T>): List<T>? = runCatching {
        // A missing file, an unsealing failure and a decode failure all collapse to null. The
        // return inside the inline runCatching leaves the function.
        val fs = AppPaths.fileSystem
        if (!fs.exists(path)) return null
        val plain = SecureStorage.unseal(SEAL_LABEL_CHATS, fs.read(path) { readByteArray() })
        nokoJson.decodeFromString(ListSerializer(serializer), plain.decodeToString())
    }.getOrNull()

    /**
     * Seals the whole list and replaces the file. Errors propagate, so callers update their flows
     * only after this returns.
     */
    internal fun <T> writeSealedList(path: Path, list: List<T>, serializer: KSerializer<T>) {
        val plain = nokoJson.encodeToString(ListSerializer(serializer), list).encodeToByteArray()
        FileUtils.writeAtomically(path, SecureStorage.seal(SEAL_LABEL_CHATS, plain))
    }

    internal fun cachePut(chatId: String, messages: List<ChatMessage>) {
        // Synchronised on the map itself because cachedChat reads it outside the mutex, and an
        // access-order map changes even on get.
        synchronized(cache) { cache[chatId] = messages }
    }

    fun cachedChat(chatId: String): List<ChatMessage>? = synchronized(cache) { cache[chatId] }

    /** Pinned chats are always kept; the others fill the rest up to the cap, newest first. */
    internal fun capRecents(list: List<ChatSessionMeta>): List<ChatSessionMeta> {
        // Example: 205 entries with 10 pinned give room 190, so the first 190 unpinned entries by
        // list position stay. The order comes from the input, so callers sort first.
        val room = (MAX_RECENTS - list.count { it.pinned }).coerceAtLeast(0)
        val keep = list.filterNot { it.pinned }.take(room).mapTo(HashSet()) { it.id }
        return list.filter { it.pinned || it.id in keep }
    }

    internal fun commitIndex(list: List<ChatSessionMeta>) {
        // The file is written first. If sealing or writing throws, the flow keeps the previous
        // list.
        writeSealedList(indexFile, list, ChatSessionMeta.serializer())
        _recentChats.value = list
    }

    /** Removes the files of chats that were in [prev] but are not in [updated]. */
    internal fun deleteDroppedBlobs(prev: List<ChatSessionMeta>, updated: List<ChatSessionMeta>) {
        val kept = updated.mapTo(HashSet()) { it.id }
        // Also evicts the cached messages. A failing delete is ignored so the remaining files are
        // still removed.
        prev.filterNot { it.id in kept }.forEach { dropped ->
            synchronized(cache) { cache.remove(dropped.id) }
            runCatching { FileUtils.secureDelete(chatFile(dropped.id)) }
        }
    }

    /**
     * Moves the sealed write onto the IO dispatcher.
     */
    suspend fun saveChat(chatId: String, messages: List<ChatMessage>, meta: ChatSessionMeta) =
        withContext(Dispatchers.IO) { saveChatAndRecordActivity(chatId, messages, meta) }

    /**
     * Runs under the mutex, so a load never reads a chat file that a save is replacing.
     */
    suspend fun loadChat(chatId: String): List<ChatMessage>? =
        withContext(Dispatchers.IO) { withStore { loadChatFromFile(chatId) } }

    /** Reads a chat into the cache ahead of opening it. */
    suspend fun prefetch(chatId: String) {
        // A cache hit skips the disk. A failed load leaves nothing cached, so the next prefetch
        // tries again.
        if (cachedChat(chatId) == null) loadChat(chatId)
    }

    /**
     * The transform runs under the lock and must not call the locked methods here. Any chats it
     * removes from the index lose their files as well.
     */
    private suspend fun updateIndex(transform: (List<ChatSessionMeta>) -> List<ChatSessionMeta>) =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val prev = _recentChats.value
                val updated = transform(prev)
                commitIndex(updated)
                deleteDroppedBlobs(prev, updated)
            }
        }

    /**
     * Unlike updateIndex, no chat files are deleted here.
     */
    private suspend fun updateFolders(transform: (List<ChatFolder>) -> List<ChatFolder>) =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val updated = transform(_folders.value)
                writeSealedList(foldersFile, updated, ChatFolder.serializer())
                _folders.value = updated
            }
        }

    suspend fun createFolder(name: String): ChatFolder {
        // Returns the same instance it appended, with the trimmed name.
        val folder = ChatFolder(name = name.trim())
        updateFolders { it + folder }
        return folder
    }

    /**
     * An unknown id leaves the list unchanged, but the file is still rewritten.
     */
    suspend fun renameFolder(id: String, name: String) =
        updateFolders { list -> list.map { if (it.id == id) it.copy(name = name.trim()) else it } }

    /** Deletes the folder; its chats stay, outside any folder. */
    suspend fun deleteFolder(id: String) {
        // Removing the folder and rewriting the index take the lock separately. Between the two
        // steps, chats can briefly name a folder that no longer exists.
        updateFolders { list -> list.filterNot { it.id == id } }
        updateIndex { list -> list.map { if (it.folderId == id) it.copy(folderId = null) else it } }
    }

    /**
     * Ids not in the index are ignored, and folderId is not checked against folders.
     */
    suspend fun setChatsFolder(ids: Set<String>, folderId: String) =
        updateIndex { list -> list.map { if (it.id in ids) it.copy(folderId = folderId) else it } }

    suspend fun togglePin(id: String) =
        updateIndex { list -> list.map { if (it.id == id) it.copy(pinned = !it.pinned) else it } }

    /**
     * Dropping entries from the index is what deletes their chat files, through
     * deleteDroppedBlobs.
     */
    suspend fun deleteChats(ids: Set<String>) = updateIndex { list -> list.filterNot { it.id in ids } }

    /** Deletes every chat whose main character is [characterId]. */
    suspend fun deleteChatsForCharacter(characterId: String) =
        updateIndex { list -> list.filterNot { it.characterId == characterId } }

    /**
     * The file write, index commit, cache seed and blob cleanup run under one lock, so concurrent
     * saves cannot interleave them.
     */
    private suspend fun saveChatAndRecordActivity(chatId: String, messages: List<ChatMessage>, meta: ChatSessionMeta) {
        mutex.withLock {
            // The chat file is written first. If that throws, the index, cache and flow stay
            // unchanged.
            writeSealedList(chatFile(chatId), messages, ChatMessage.serializer())
            val prev = _recentChats.value
            // Preserve pin/folder state from the existing index entry so a plain
            // save does not wipe it.
            val existing = prev.firstOrNull { it.id == meta.id }
            // Example: a stored entry with pinned true and folder f, plus an incoming meta with
            // pinned false and folder null, gives pinned true and folder f. A save can pin a chat
            // but can never unpin or move it.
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

    /**
     * A missing or unreadable file yields null and leaves the cache untouched, so only successful
     * reads are cached.
     */
    private fun loadChatFromFile(chatId: String): List<ChatMessage>? {
        val result = readSealedList(chatFile(chatId), ChatMessage.serializer())
        if (result != null) cachePut(chatId, result)
        return result
    }

    /**
     * Serialises the block with saves on the same mutex; block is not suspending, so it cannot wait
     * inside the lock.
     */
    private suspend fun <T> withStore(block: () -> T): T = mutex.withLock { block() }
}
