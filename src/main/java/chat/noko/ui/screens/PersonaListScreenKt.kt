package chat.noko.ui.screens

import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterAuthoringDraftStore
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.retryPendingDiscards
import chat.noko.ui.components.retryPostPersistenceCleanup

private const val DRAFT_SELECTION_PREFIX = "draft:"

/**
 * For example, id "abc" becomes "draft:abc".
 */
internal fun draftSelectionId(id: String): String = "$DRAFT_SELECTION_PREFIX$id"

/**
 * Returns true only when media cleanup and the store delete both succeed.
 */
internal suspend fun discardCharacterDraft(
    store: CharacterAuthoringDraftStore,
    draft: CharacterAuthoringDraft,
): Boolean {
    val media = CharacterMediaDraft(draft.media)
    // Media that reached persistence needs its post-persistence cleanup retried;
    // anything earlier is cancelled and its pending discards retried.
    val cleaned = if (
        media.phase == MediaDraftPhase.CLEANUP_PENDING ||
        media.phase == MediaDraftPhase.COMPLETE
    ) {
        retryPostPersistenceCleanup(media)
    } else {
        media.cancelBeforePersistence()
        retryPendingDiscards(media)
    }
    // The draft record is kept when media cleanup fails, so a later discard can retry it; deleting
    // it first would leave no draft to retry from.
    if (!cleaned) return false
    return store.delete(draft.id)
}
