package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.Saver
import chat.noko.core.EntryWriteResult
import chat.noko.core.SettingsManager
import chat.noko.model.nokoJson
import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterAuthoringDraftStore
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.fileName
import chat.noko.ui.components.toDraftSnapshot
import chat.noko.ui.platform.NokoHaptics
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Saves a baseline across recreation as its serialized snapshot.
private val persistedEditorBaselineSaver = Saver<PersistedEditorBaseline, String>(
    save = { nokoJson.encodeToString(PersistedEditorBaselineSnapshot.serializer(), it.snapshot()) },
    restore = { PersistedEditorBaseline(nokoJson.decodeFromString(PersistedEditorBaselineSnapshot.serializer(), it)) },
)

// Writes the character entry (unless media cleanup is already under way), finishes the editor exit,
// and drops the recovery draft on success; otherwise keeps a recovery draft and shows the error.
private fun characterEditWizardSave(
    draft: CharacterDraft,
    media: CharacterMediaDraft,
    haptics: NokoHaptics,
    baseline: PersistedEditorBaseline,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    draftStore: CharacterAuthoringDraftStore,
    draftId: String,
    onBack: () -> Unit,
    genericError: String,
    wallpaperChosen: MutableState<Boolean>,
    persistedDraft: CharacterAuthoringDraft,
) {
    if (busy.value || !draft.canSave || media.phase == MediaDraftPhase.RESTORING) return
    haptics.confirm()
    // Values are captured before launching, so later edits to the draft or media do not change
    // what this save writes.
    val snapshot = draft.snapshot()
    val avatarFileName = media.avatar?.fileName()
    val wallpaperFileName = media.wallpaper?.fileName()
    // An existing entry keeps its creation time and origin; only a new entry is stamped with the
    // current time and "local".
    val createdAt = baseline.current?.createdAt ?: Clock.System.now().toEpochMilliseconds()
    val origin = baseline.current?.origin ?: "local"
    busy.value = true
    error.value = null
    scope.launch {
        // If media cleanup is pending or complete, the entry was already written on an earlier
        // attempt, so only the exit and cleanup are retried and nothing is saved again.
        val finished = if (
            media.phase == MediaDraftPhase.CLEANUP_PENDING ||
            media.phase == MediaDraftPhase.COMPLETE
        ) {
            val persisted = baseline.persistedEntry
            finishPersistedEditorExit(
                baseline = baseline,
                media = media,
                snapshotPersistedDraft = { persisted -> draft.apply(persisted.toDraftSnapshot()) },
                runCleanup = { cleanupBeforeSave(media, persisted, wallpaperChosen.value) },
            )
        } else {
            val entry = characterEntryFromDraft(
                draftId,
                snapshot,
                avatarFileName,
                wallpaperFileName,
                createdAt,
                origin,
            )
            // The set of files the entry points to is handed to the media draft, so cleanup can
            // tell kept files from ones to delete.
            val referencedFiles = buildSet {
                entry.avatarFileName?.let(::add)
                entry.wallpaperFileName?.let(::add)
                entry.gallery.forEach { add(it.fileName) }
            }
            media.beginMetadataSave(referencedFiles)
            val result = try {
                SettingsManager.saveEntry(entry)
            } catch (cause: Throwable) {
                media.metadataWriteFailed()
                busy.value = false
                // A cancelled save is rethrown after the media rollback and busy reset, so the
                // coroutine still ends as cancelled and no generic error is shown.
                if (cause is CancellationException) throw cause
                error.value = genericError
                return@launch
            }
            // A non-success result is rolled back like a thrown error, leaving the media phase as
            // it was before the write began.
            if (result != EntryWriteResult.SUCCESS) {
                media.metadataWriteFailed()
                busy.value = false
                error.value = genericError
                return@launch
            }
            // The baseline is advanced before media is marked persisted, so a later retry sees the
            // written entry.
            baseline.metadataPersisted(entry)
            media.metadataPersisted(referencedFiles)
            finishPersistedEditorExit(
                baseline = baseline,
                media = media,
                snapshotPersistedDraft = { persisted -> draft.apply(persisted.toDraftSnapshot()) },
                runCleanup = {
                    cleanupAfterSave(
                        media,
                        entry,
                        wallpaperChosen.value,
                    )
                },
            )
        }
        // The recovery draft is deleted only after the exit finishes; if that deletion fails, the
        // draft is rewritten and the user stays on the screen with an error.
        val recoveryCleaned = finished && draftStore.delete(draftId)
        if (!recoveryCleaned) {
            characterEditWizardPersistDraft(
                draft,
                media,
                baseline,
                draftStore,
                draftId,
                persistedDraft,
                wallpaperChosen,
            )
        }
        busy.value = false
        if (recoveryCleaned) {
            onBack()
        } else {
            error.value = genericError
        }
    }
}
