/*
 * Saves the simple persona editor as a PersonaEntry and then finishes the editor exit. If the
 * media draft is already in CLEANUP_PENDING or COMPLETE, only the exit is run again. Otherwise it
 * builds the entry, tells the media draft which files it references, and writes it through
 * SettingsManager. On success it records the entry on the baseline and the media draft before
 * exiting. onBack runs only when the exit reports clean; otherwise genericError is shown.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.core.EntryWriteResult
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.fileName
import chat.noko.ui.components.retryPostPersistenceCleanup

import java.util.concurrent.CancellationException

import kotlin.collections.setOfNotNull
import kotlin.time.Clock

internal suspend fun personaSimpleEditSave(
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
            retryCleanup = { retryPostPersistenceCleanup(media) },
            resetEditorState = { persisted ->
                writeName(name, persisted.name)
                writeDescription(
                    description,
                    persisted.description
                )
                writeError(error, null)
            }
        )
    } else {
        val existing = baseline.current
        // An edit keeps the stored creation time; a new entry takes the current time in epoch
        // milliseconds.
        val created = existing?.createdAt ?: Clock.System.now().toEpochMilliseconds()
        val persisted = PersonaEntry(
            id = draftId,
            type = PersonaType.PERSONA,
            name = readName(name).trim(),
            description = readDescription(description).trim(),
            avatarFileName = media.avatar?.fileName(),
            createdAt = created,
            origin = baseline.current?.origin ?: "local"
        )
        // setOfNotNull drops a null avatar name, so a persona without an avatar gives an empty
        // set.
        val referencedFileNames = setOfNotNull(persisted.avatarFileName)
        // Comes before the write, so the media draft knows which files the new entry will
        // reference.
        media.beginMetadataSave(referencedFileNames)
        val result = try {
            SettingsManager.saveEntry(persisted)
        } catch (cause: Throwable) {
            media.metadataWriteFailed()
            writeBusy(busy, false)
            // Cancellation is rethrown after the media phase and busy are reset, so no error text
            // is shown for it.
            if (cause is CancellationException) throw cause
            writeError(error, genericError)
            return
        }
        // A write that returns without success is handled the same way as a thrown failure.
        if (result != EntryWriteResult.SUCCESS) {
            media.metadataWriteFailed()
            writeBusy(busy, false)
            writeError(error, genericError)
            return
        }
        baseline.metadataPersisted(persisted)
        media.metadataPersisted(referencedFileNames)
        finishPersistedEditorExit(
            baseline,
            media,
            retryCleanup = { retryPostPersistenceCleanup(media) },
            resetEditorState = { saved ->
                writeName(name, saved.name)
                writeDescription(description, saved.description)
                writeError(error, null)
            }
        )
    }
    writeBusy(busy, false)
    if (exitWasClean) onBack()
    else writeError(error, genericError)
}
