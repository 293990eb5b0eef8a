/*
 * Keeps a list of character authoring drafts both in memory and in a sealed file, and publishes
 * the list and its load status as state flows. initialize reads the file once, unseals and decodes
 * it, checks the ids and media, and sets the status to READY or ERROR. upsert and delete work only
 * after a successful load. Each change is encoded, sealed and written to disk before the in-memory
 * list is replaced, so the flow never shows data the file lacks. One mutex runs all three
 * operations one at a time.
 */
package chat.noko.ui.components

import chat.noko.core.FileUtils
import chat.noko.core.platform.AppPaths
import chat.noko.core.platform.SecureStorage
import chat.noko.model.nokoJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * The same label is passed to both seal and unseal in the shared instance.
 */
private const val SEAL_LABEL = "character-authoring-drafts-v1"

class CharacterAuthoringDraftStore(
    private val fileSystem: FileSystem,
    private val file: Path,
    private val seal: (ByteArray) -> ByteArray,
    private val unseal: (ByteArray) -> ByteArray,
) {
    private val mutex = Mutex()
    private val _drafts = MutableStateFlow<List<CharacterAuthoringDraft>>(emptyList())
    private val _loadState = MutableStateFlow(CharacterDraftLoadState.LOADING)
    /**
     * This is set before loading, so a failed load is never retried and the store stays in ERROR.
     */
    private var initialized = false

    val drafts: StateFlow<List<CharacterAuthoringDraft>> = _drafts
    val loadState: StateFlow<CharacterDraftLoadState> = _loadState

    suspend fun initialize(): Unit = mutex.withLock {
        if (initialized) return@withLock
        initialized = true
        // A missing file means no drafts have been saved yet, so the store becomes READY with an
        // empty list.
        if (!fileSystem.exists(file)) {
            _loadState.value = CharacterDraftLoadState.READY
            return@withLock
        }
        val loaded = runCatching {
            val sealed = fileSystem.source(file).buffer().use { it.readByteArray() }
            val plain = unseal(sealed)
            nokoJson.decodeFromString(
                ListSerializer(CharacterAuthoringDraft.serializer()),
                plain.decodeToString(),
            ).also { drafts ->
                require(drafts.map { it.id }.distinct().size == drafts.size)
                drafts.forEach { draft ->
                    require(draft.id.isNotBlank())
                    // Constructing the media draft validates the stored media.
                    CharacterMediaDraft(draft.media)
                }
            }
        }.getOrNull()
        if (loaded == null) {
            _loadState.value = CharacterDraftLoadState.ERROR
        } else {
            _drafts.value = loaded.distinctBy(CharacterAuthoringDraft::id)
            _loadState.value = CharacterDraftLoadState.READY
        }
    }

    suspend fun upsert(draft: CharacterAuthoringDraft): Boolean = mutex.withLock {
        // Refusing writes after a failed load keeps an unreadable file from being overwritten by a
        // list holding only the new draft.
        if (!initialized || _loadState.value != CharacterDraftLoadState.READY) return@withLock false
        // A draft with the same id is replaced and moved to the end, so [a, b] with a new a
        // becomes [b, a].
        val next = _drafts.value.filterNot { it.id == draft.id } + draft
        if (!persist(next)) return@withLock false
        _drafts.value = next
        true
    }

    suspend fun delete(id: String): Boolean = mutex.withLock {
        if (!initialized || _loadState.value != CharacterDraftLoadState.READY) return@withLock false
        val next = _drafts.value.filterNot { it.id == id }
        // An unknown id counts as success without writing anything.
        if (next.size == _drafts.value.size) return@withLock true
        if (!persist(next)) return@withLock false
        _drafts.value = next
        true
    }

    /**
     * A failure in encoding, sealing, creating the directory or writing returns false instead of
     * throwing, and callers then keep the old list.
     */
    private fun persist(next: List<CharacterAuthoringDraft>): Boolean =
        runCatching {
            val plain = nokoJson.encodeToString(
                ListSerializer(CharacterAuthoringDraft.serializer()),
                next,
            ).encodeToByteArray()
            val sealed = seal(plain)
            file.parent?.let(fileSystem::createDirectories)
            FileUtils.writeAtomically(file, sealed, fileSystem)
        }.isSuccess

    companion object {
        val shared: CharacterAuthoringDraftStore by lazy {
            CharacterAuthoringDraftStore(
                fileSystem = AppPaths.fileSystem,
                file = AppPaths.files / "character_authoring_drafts.enc",
                seal = { SecureStorage.seal(SEAL_LABEL, it) },
                unseal = { SecureStorage.unseal(SEAL_LABEL, it) },
            )
        }
    }
}
