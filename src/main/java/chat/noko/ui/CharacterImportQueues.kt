/*
 * Holds external character-import URIs in a first-in-first-out queue plus at most one active
 * import whose bytes are already read. offerUri validates, deduplicates and appends; promoteUri
 * moves the front URI into the active import once its bytes are read; discardUri drops the front;
 * finishImport clears the active import and reports whether more URIs wait. Each change to the
 * queue or the active import ends with publish, which recomputes the three exposed flows.
 */
package chat.noko.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class CharacterImportQueues {
    /**
     * Remembers accepted ids even after their events leave the queue, so a repeat offer is still
     * rejected.
     */
    private val seenUriIds = LinkedHashSet<String>()
    private val uriEvents = ArrayList<CharacterImportUriEvent>()
    private val _pendingUri = MutableStateFlow<CharacterImportUriEvent?>(null)
    private val _readableUri = MutableStateFlow<CharacterImportUriEvent?>(null)
    private val _pendingImport = MutableStateFlow<CharacterImportRequest?>(null)
    private val _hasPendingExternal = MutableStateFlow(false)

    val pendingUri: StateFlow<CharacterImportUriEvent?> = _pendingUri.asStateFlow()

    val readableUri: StateFlow<CharacterImportUriEvent?> = _readableUri.asStateFlow()

    val pendingImport: StateFlow<CharacterImportRequest?> = _pendingImport.asStateFlow()

    val hasPendingExternal: StateFlow<Boolean> = _hasPendingExternal.asStateFlow()

    internal val seenIdCount: Int
        get() = seenUriIds.size

    fun offerUri(id: String, uri: String): CharacterImportOfferResult {
        if (id.isBlank() || id.length > CHARACTER_IMPORT_EVENT_ID_MAX_CHARS || uri.isBlank() || uri.length > CHARACTER_IMPORT_URI_MAX_CHARS) {
            return CharacterImportOfferResult.INVALID
        }
        // The seen set is bounded, so the queue and active-import checks still catch an id that
        // has been evicted from it.
        if (
            id in seenUriIds ||
            uriEvents.any { it.id == id } ||
            _pendingImport.value?.id == id
        ) {
            return CharacterImportOfferResult.DUPLICATE
        }
        // The id is recorded before the overflow check, so re-offering an overflowed id returns
        // DUPLICATE while it stays in the seen set.
        rememberSeenId(id)
        if (uriEvents.size >= CHARACTER_IMPORT_URI_QUEUE_MAX) {
            return CharacterImportOfferResult.OVERFLOW
        }
        uriEvents += CharacterImportUriEvent(id = id, uri = uri)
        publish()
        return CharacterImportOfferResult.ENQUEUED
    }

    fun promoteUri(id: String, bytes: ByteArray): Boolean {
        if (!characterImportSizeAllowed(bytes.size)) return false
        val front = uriEvents.firstOrNull() ?: return false
        // Only the front event can be promoted, and only while no import is active, which keeps
        // imports one at a time and in arrival order.
        if (front.id != id || _pendingImport.value != null) return false

        _pendingImport.value = CharacterImportRequest(id = id, bytes = bytes)
        uriEvents.removeAt(0)
        publish()
        return true
    }

    fun discardUri(id: String, reason: CharacterImportDiscardReason): Boolean {
        val front = uriEvents.firstOrNull() ?: return false
        if (front.id != id) return false
        // Every reason drops the front event, so the result is always true once the id matches.
        return when (reason) {
            CharacterImportDiscardReason.OVERSIZE,
            CharacterImportDiscardReason.TIMEOUT,
            CharacterImportDiscardReason.UNREADABLE,
            -> {
                uriEvents.removeAt(0)
                publish()
                true
            }
        }
    }

    fun finishImport(id: String): CharacterImportAcknowledgeDecision {
        val active = _pendingImport.value ?: return CharacterImportAcknowledgeDecision.STALE
        if (active.id != id) return CharacterImportAcknowledgeDecision.STALE
        _pendingImport.value = null
        publish()
        // PROMOTE means another URI is waiting, and publish has just exposed it through
        // readableUri.
        return if (uriEvents.isEmpty()) {
            CharacterImportAcknowledgeDecision.POP
        } else {
            CharacterImportAcknowledgeDecision.PROMOTE
        }
    }

    // Keeps only the most recent 64 ids, dropping the oldest first.
    private fun rememberSeenId(id: String) {
        seenUriIds += id
        while (seenUriIds.size > CHARACTER_IMPORT_SEEN_ID_MAX) {
            // A LinkedHashSet iterates in insertion order, so first() is the oldest remembered id.
            seenUriIds.remove(seenUriIds.first())
        }
    }

    private fun publish() {
        _pendingUri.value = uriEvents.firstOrNull()
        // While an import is active, nothing is offered for reading; for example, with queue [b]
        // and active import a, pendingUri is b, readableUri is null and hasPendingExternal is
        // true.
        _readableUri.value = if (_pendingImport.value == null) uriEvents.firstOrNull() else null
        _hasPendingExternal.value = _pendingImport.value != null || uriEvents.isNotEmpty()
    }
}
