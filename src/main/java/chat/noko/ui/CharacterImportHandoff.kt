package chat.noko.ui

import kotlinx.coroutines.flow.StateFlow

/** Process-lifetime owner for the character-import handoff. Platform entries feed
 *  [offerUri]/[promoteUri]/[discardUri]; consumers observe [readableUri]. */
internal object CharacterImportHandoff {
    /**
     * Single instance for the process; all state lives here.
     */
    private val queues = CharacterImportQueues()

    /** Character import flow. Raw queues never leak outside this object. */
    val readableUri: StateFlow<CharacterImportUriEvent?> = queues.readableUri
    /**
     * Exposed read-only so callers cannot push into the queues directly.
     */
    internal val pendingImport: StateFlow<CharacterImportRequest?> = queues.pendingImport
    internal val hasPendingExternal: StateFlow<Boolean> = queues.hasPendingExternal

    /** Platform entries offer a URI handed to us at the boundary. After [readableUri]
     *  emits, the consumer calls [promoteUri] to publish the collected bytes. */
    fun offerUri(id: String, uri: String): CharacterImportOfferResult =
        queues.offerUri(id, uri)

    /** Post collected bytes against a previously-offered event [id]. */
    fun promoteUri(id: String, bytes: ByteArray): Boolean = queues.promoteUri(id, bytes)

    /** Drop the active event because its collector reported a failure. */
    fun discardUri(id: String, reason: CharacterImportDiscardReason): Boolean =
        queues.discardUri(id, reason)

    /**
     * Returns the queue's verdict for the id, used as the external acknowledgement.
     */
    internal fun finishImport(id: String): CharacterImportAcknowledgeDecision = queues.finishImport(id)
}
