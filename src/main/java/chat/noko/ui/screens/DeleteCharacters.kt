/*
 * Deletes the chosen characters for a screen. It first discards the authoring drafts, then runs
 * the delete transaction for each saved entry, and it reports every failure through one shared
 * error state.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.AvatarStorage
import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.core.deleteCharacterTransaction
import chat.noko.model.PersonaEntry
import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterAuthoringDraftStore
import java.util.concurrent.CancellationException

internal suspend fun deleteCharacters(
    draftTargets: List<CharacterAuthoringDraft>,
    targets: List<PersonaEntry>,
    deletionError: MutableState<String?>,
    draftStore: CharacterAuthoringDraftStore,
    genericError: String,
) {
    // The error is cleared once here and never reset inside the loops, so a failure stays visible:
    // a false discard followed by a true one still leaves the error set.
    deletionError.value = null
    // Any failure shows the generic error; cancellation is passed on.
    for (draft in draftTargets) {
        // A thrown error counts as not discarded through getOrDefault(false), but cancellation is
        // rethrown so the coroutine stops.
        val discarded = runCatching { discardCharacterDraft(draftStore, draft) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(false)
        if (!discarded) {
            deletionError.value = genericError
        }
    }
    for (entry in targets) {
        val result = runCatching {
            deleteCharacterTransaction(
                entry,
                SettingsManager::deleteEntry,
                AvatarStorage::cleanupBorrowed,
                ChatStorage::deleteChatsForCharacter,
                SettingsManager::isMediaReferenced
            )
        }
            .onFailure {
                if (it is CancellationException) throw it
                deletionError.value = genericError
            }
            .getOrNull()
            ?: continue
        // A transaction that returns can still report partial failure, either because the metadata
        // was not deleted or because the cleanup failed.
        if (!result.metadataDeleted || result.cleanupFailed) {
            deletionError.value = genericError
        }
    }
}
