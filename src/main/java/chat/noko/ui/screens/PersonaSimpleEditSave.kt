package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.core.EntryWriteResult
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.fileName

import java.util.concurrent.CancellationException

import kotlin.collections.setOfNotNull
import kotlin.time.Clock

private suspend fun personaSimpleEditSave(
    media: CharacterMediaDraft,
    baseline: PersistedEditorBaseline,
    onBack: () -> Unit,
    genericError: String,
    draftId: String,
    name: MutableState<String>,
    description: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // Metadata was already written in an earlier attempt; only the exit remains.
    val exitWasClean = if (
        media.phase == MediaDraftPhase.CLEANUP_PENDING ||
        media.phase == MediaDraftPhase.COMPLETE
    ) {
        finishPersistedEditorExit(
            baseline,
            media,
            onPersistedExternally = { persisted ->
                setPersonaName(name, persisted.name)
                setPersonaDescription(
                    description,
                    persisted.description
                )
                setPersonaError(error, null)
            }
        )
    } else {
        val existing = baseline.current
        // Editing keeps the original creation time; only a new entry takes the current time.
        val created = existing?.createdAt ?: Clock.System.now().toEpochMilliseconds()
        val persisted = PersonaEntry(
            id = draftId,
            type = PersonaType.PERSONA,
            name = getPersonaName(name).trim(),
            description = getPersonaDescription(description).trim(),
            avatarFileName = media.avatar?.fileName(),
            createdAt = created,
            origin = baseline.current?.origin ?: "local"
        )
        // With no avatar this set is empty; otherwise it holds the single avatar file name.
        val referenceOperationId = setOfNotNull(persisted.avatarFileName)
        media.beginMetadataSave(referenceOperationId)
        val result = try {
            SettingsManager.saveEntry(persisted)
        } catch (cause: Throwable) {
            // Rolling the media phase back lets the next attempt start a fresh metadata save
            // instead of resuming a half-finished one.
            media.metadataWriteFailed()
            setPersonaBusy(busy, false)
            // Cancellation is rethrown only after the media phase and busy flag are reset, so a
            // cancelled save never leaves the editor locked.
            if (cause is CancellationException) throw cause
            setPersonaError(error, genericError)
            return
        }
        // A non-success result is handled like a thrown failure, minus the rethrow.
        if (result != EntryWriteResult.SUCCESS) {
            media.metadataWriteFailed()
            setPersonaBusy(busy, false)
            setPersonaError(error, genericError)
            return
        }
        // The baseline is updated before the media draft, so a retry after a failed exit takes the
        // first branch and skips rewriting the entry.
        baseline.metadataPersisted(persisted)
        media.metadataPersisted(referenceOperationId)
        finishPersistedEditorExit(
            baseline,
            media,
            onPersistedExternally = { saved ->
                setPersonaName(name, saved.name)
                setPersonaDescription(description, saved.description)
                setPersonaError(error, null)
            }
        )
    }
    setPersonaBusy(busy, false)
    // The screen closes only when the exit finished cleanly; otherwise it stays open with an error
    // so the user can retry.
    if (exitWasClean) onBack()
    else setPersonaError(error, genericError)
}
