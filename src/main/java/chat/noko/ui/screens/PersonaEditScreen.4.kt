package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chat.noko.model.PersonaEntry
import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterAuthoringDraftStore
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterDraftLoadState
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.CharacterMediaDraftSnapshot
import chat.noko.ui.components.CharacterSection
import chat.noko.ui.components.DiscardChangesGuardState
import chat.noko.ui.components.DiscardExitDecision
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.prepareEditorExit
import chat.noko.ui.components.toDraftSnapshot
import chat.noko.ui.components.toMediaDraftSnapshot
import chat.noko.ui.platform.NokoHaptics
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readDrafts(drafts: State<List<CharacterAuthoringDraft>>): List<CharacterAuthoringDraft> = drafts.value

private fun readLoadState(loadState: State<CharacterDraftLoadState>): CharacterDraftLoadState = loadState.value

private fun readAllEntries(allEntries: State<List<PersonaEntry>>): List<PersonaEntry> = allEntries.value

private fun readInitialEntry(initial: MutableState<PersonaEntry?>): PersonaEntry? = initial.value
private fun writeInitialEntry(initial: MutableState<PersonaEntry?>, value: PersonaEntry?) { initial.value = value }

private fun readResolved(resolved: MutableState<Boolean>): Boolean = resolved.value
private fun writeResolved(resolved: MutableState<Boolean>, value: Boolean) { resolved.value = value }

internal fun readName(name: MutableState<String>): String = name.value
internal fun writeName(name: MutableState<String>, value: String) { name.value = value }

internal fun readDescription(description: MutableState<String>): String = description.value
internal fun writeDescription(description: MutableState<String>, value: String) { description.value = value }

private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value
internal fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun readError(error: MutableState<String?>): String? = error.value
internal fun writeError(error: MutableState<String?>, value: String?) { error.value = value }

/**
 * With personality "kind" and description "tall" this gives "tall\n\nkind". When one of them is
 * empty, the other is returned unchanged.
 */
private fun PersonaEntry.personalityTrimmedFallback(): String {
    val personality = extensions.stringField("personality")
    return when {
        personality.isEmpty() -> description
        description.isEmpty() -> personality
        else -> "$description\n\n$personality"
    }
}

// Media that is already cleaning up or complete finishes the exit against the
// persisted baseline; otherwise the media draft is rolled back first.
private suspend fun personaSimpleEditDiscardChanges(
    mediaDraft: CharacterMediaDraft,
    persistedBaseline: PersistedEditorBaseline,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    errorState: MutableState<String?>,
): Boolean {
    // This runs when an exit finishes against the persisted baseline, and puts the fields back to
    // the entry's values.
    val resetToEntry: (PersonaEntry) -> Unit = { source ->
        nameState.value = source.name
        descriptionState.value = source.personalityTrimmedFallback()
        errorState.value = null
    }

    return if (
        mediaDraft.phase == MediaDraftPhase.CLEANUP_PENDING ||
            mediaDraft.phase == MediaDraftPhase.COMPLETE
    ) {
        finishPersistedEditorExit(
            persistedBaseline,
            mediaDraft,
            resetToEntry,
        )
    } else {
        // The baseline is read once, so the reset and the media snapshot see the same entry. With
        // no persisted entry the fields are cleared and an empty media snapshot is used.
        val source = persistedBaseline.current
        prepareEditorExit(
            mediaDraft = mediaDraft,
            baseline = source?.toMediaDraftSnapshot() ?: CharacterMediaDraftSnapshot(),
            reset = {
                if (source == null) {
                    nameState.value = ""
                    descriptionState.value = ""
                    errorState.value = null
                } else {
                    nameState.value = source.name
                    descriptionState.value = source.personalityTrimmedFallback()
                    errorState.value = null
                }
            },
        )
    }
}

private fun personaSimpleEditRequestBack(
    mediaDraft: CharacterMediaDraft,
    scope: CoroutineScope,
    backDiscardGuard: DiscardChangesGuardState,
    dirty: Boolean,
    onBack: () -> Unit,
    busyState: MutableState<Boolean>,
    discardFailedMessage: String,
    persistedBaseline: PersistedEditorBaseline,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    errorState: MutableState<String?>,
) {
    // Back is ignored while busy or restoring, so it cannot race an in-flight save or a media
    // restore.
    if (readBusy(busyState) || mediaDraft.phase == MediaDraftPhase.RESTORING) return
    if (
        mediaDraft.phase == MediaDraftPhase.CLEANUP_PENDING ||
            mediaDraft.phase == MediaDraftPhase.COMPLETE
    ) {
        // Once media is cleaning up or complete, the exit cannot be confirmed and is finished
        // straight away. Busy blocks repeat presses until that work ends.
        writeBusy(busyState, true)
        scope.launch {
            val ok = personaSimpleEditDiscardChanges(
                mediaDraft = mediaDraft,
                persistedBaseline = persistedBaseline,
                nameState = nameState,
                descriptionState = descriptionState,
                errorState = errorState,
            )
            writeBusy(busyState, false)
            // When the discard fails the screen stays open and shows the message.
            if (ok) onBack() else writeError(errorState, discardFailedMessage)
        }
    } else if (
        backDiscardGuard.requestExit(
            dirty,
            readBusy(busyState),
        ) == DiscardExitDecision.EXIT
    ) {
        // The exit claim is released only after onBack, so the guard cannot grant a second exit
        // while this one is running.
        onBack()
        backDiscardGuard.releaseExitClaim()
    }
}

internal fun personaSimpleEditSave(
    mediaDraft: CharacterMediaDraft,
    haptics: NokoHaptics,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    nameState: MutableState<String>,
    errorState: MutableState<String?>,
    persistedBaseline: PersistedEditorBaseline,
    onBack: () -> Unit,
    discardFailedMessage: String,
    draftId: String,
    descriptionState: MutableState<String>,
) {
    // Saving needs a non-blank name and is refused while busy or while media is being restored. A
    // second tap during a save is ignored because busy is set before the coroutine starts.
    if (readBusy(busyState) || readName(nameState).isBlank()) return
    if (mediaDraft.phase == MediaDraftPhase.RESTORING) return
    haptics.confirm()
    writeBusy(busyState, true)
    writeError(errorState, null)
    scope.launch {
        val current = persistedBaseline.current
        // A new persona gets a fresh id, while an existing one keeps its uuid so the commit
        // overwrites it instead of adding a copy.
        val id = current?.uuid ?: uuid4()
        val baselineMedia = persistedBaseline.media
        val promotableKeys = mediaDraft.promotableCacheKeys()
        // The draft row and its session media are deleted only inside beforeCommit. A failed
        // promotion therefore leaves the stored draft in place for a later retry.
        val persisted = persistPromotedMediaThenCommit(
            mediaDraft = mediaDraft,
            promotedKeys = promotableKeys,
            beforeCommit = {
                deleteCharacterDraft(draftId)
                deleteCharacterSessionMedia(draftId)
            },
            commit = {
                createPersona(
                    AppState.ProfileForm(
                        id = id,
                        name = readName(nameState),
                        description = readDescription(descriptionState),
                        scenario = "",
                        personality = "",
                        firstMessage = "",
                        avatarUrl = mediaDraft.avatarFor(baselineMedia),
                        avatarIsDataUrl = false,
                        loreId = mediaDraft.loreFor(baselineMedia),
                        pinned = current?.isPinned ?: false,
                        origin = current?.origin ?: "local",
                        createdAt = current?.createdAt ?: 0,
                    ),
                )
            },
        )
        // On failure the media draft is rolled back to the baseline media before the error is
        // shown. Busy is cleared on every branch, so the editor never stays locked.
        if (persisted) {
            writeBusy(busyState, false)
            onBack()
        } else {
            val cleaned = prepareEditorExit(
                mediaDraft = mediaDraft,
                baseline = baselineMedia,
                reset = {
                    writeBusy(busyState, false)
                    writeError(errorState, discardFailedMessage)
                },
            )
            if (cleaned) {
                writeBusy(busyState, false)
                writeError(errorState, discardFailedMessage)
            } else {
                writeBusy(busyState, false)
            }
        }
    }
}

private fun readWizardBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun writeWizardBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun readWizardError(error: MutableState<String?>): String? = error.value

internal fun writeWizardError(error: MutableState<String?>, value: String?) { error.value = value }

private fun readWallpaperChosen(wallpaperChosen: MutableState<Boolean>): Boolean = wallpaperChosen.value

internal fun writeWallpaperChosen(wallpaperChosen: MutableState<Boolean>, value: Boolean) { wallpaperChosen.value = value }

// Drops the stored draft when it matches the persisted entry again, and skips
// the write when nothing changed since the last stored draft.
private suspend fun characterEditWizardPersistDraft(
    draft: CharacterDraft,
    mediaDraft: CharacterMediaDraft,
    persistedBaseline: PersistedEditorBaseline,
    store: CharacterAuthoringDraftStore,
    draftId: String,
    current: CharacterAuthoringDraft?,
    wallpaperChosen: MutableState<Boolean>,
): Boolean {
    val snapshot = draft.snapshot()
    val media = mediaDraft.snapshot()
    val source = persistedBaseline.current
    val expectedMedia = source?.toMediaDraftSnapshot()?.copy(
        phase = MediaDraftPhase.EDITING,
    )
    // The media baseline is compared in the EDITING phase. An untouched editor then counts as
    // matching the persisted entry whatever phase the baseline snapshot carries.
    if (source != null && snapshot == source.toDraftSnapshot() && media == expectedMedia) {
        return store.delete(draftId)
    }
    // The wallpaper flag is part of the comparison, so toggling it alone still writes a new draft.
    if (
        current != null &&
            current.snapshot == snapshot &&
            current.media == media &&
            current.enableWallpapers == readWallpaperChosen(wallpaperChosen)
    ) {
        return true
    }
    val now = Clock.System.now().toEpochMilliseconds()
    return store.upsert(
        CharacterAuthoringDraft(
            id = draftId,
            snapshot = snapshot,
            media = media,
            createdAt = current?.createdAt ?: source?.createdAt ?: now,
            origin = current?.origin ?: source?.origin ?: "local",
            enableWallpapers = readWallpaperChosen(wallpaperChosen),
            updatedAt = now,
        ),
    )
}

private fun readOpenSection(openSection: MutableState<CharacterSection>): CharacterSection = openSection.value

private fun writeOpenSection(openSection: MutableState<CharacterSection>, value: CharacterSection) { openSection.value = value }
