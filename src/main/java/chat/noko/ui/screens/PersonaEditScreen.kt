package chat.noko.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.model.sanitized
import chat.noko.model.sanitizedGallery
import chat.noko.ui.components.CharacterDraftSnapshot
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.CharacterMediaDraftSnapshot
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.toMediaDraftSnapshot

// Returns the entry being edited and whether its lookup has settled. If the entries
// are not loaded yet, the lookup is repeated once they arrive.
@Composable
private fun rememberInitialEntry(
    editId: String?,
    missingIsResolved: Boolean = false,
): Pair<PersonaEntry?, Boolean> {
    val entries by SettingsManager.allEntries.collectAsState(
        initial = SettingsManager.getEntries(PersonaType.PERSONA) +
            SettingsManager.getEntries(PersonaType.CHARACTER),
    )
    // Keyed on editId, so opening another entry reruns the lookup against the entries loaded at
    // that moment.
    var initial by remember(editId) {
        mutableStateOf(editId?.let { id -> entries.firstOrNull { it.id == id } })
    }
    // The lookup counts as settled at once for a new entry (null id), for an entry already found,
    // or when the caller accepts a missing entry.
    var initialResolved by remember(editId) {
        mutableStateOf(
            editId == null || initial != null || missingIsResolved,
        )
    }
    // An empty list is read as not yet loaded. The lookup settles once, and later changes to the
    // entries never replace the first match.
    LaunchedEffect(editId, entries) {
        if (!initialResolved && entries.isNotEmpty()) {
            initial = editId?.let { id -> entries.firstOrNull { it.id == id } }
            initialResolved = true
        }
    }
    return initial to initialResolved
}

internal fun characterEntryFromDraft(
    id: String,
    snapshot: CharacterDraftSnapshot,
    avatarFileName: String?,
    wallpaperFileName: String?,
    createdAt: Long,
    origin: String,
): PersonaEntry =
    PersonaEntry(
        id = id,
        type = PersonaType.CHARACTER,
        name = snapshot.name.trim(),
        description = snapshot.description.trim(),
        personality = snapshot.personality.trim(),
        scenario = snapshot.scenario.trim(),
        greetingMessage = snapshot.greeting.trim().takeIf { it.isNotBlank() },
        exampleDialogue = snapshot.exampleDialogue.trim().takeIf { it.isNotBlank() },
        alternateGreetings = snapshot.altGreetings.mapNotNull {
            // Blank alternate greetings are dropped, not kept as empty strings. Single greetings
            // that are blank become null.
            it.trim().takeIf { text -> text.isNotBlank() }
        },
        requiredModifiers = snapshot.requiredModifiers,
        blockedModifiers = snapshot.blockedModifiers,
        customModifiers = snapshot.customModifiers.sanitized(),
        gallery = snapshot.gallery.sanitizedGallery(),
        avatarFileName = avatarFileName,
        wallpaperFileName = wallpaperFileName,
        createdAt = createdAt,
        origin = origin,
    )

@Composable
private fun rememberPersistedEditorBaseline(
    draftId: String?,
    initial: PersonaEntry?,
): PersistedEditorBaseline =
    rememberSaveable(draftId, saver = persistedEditorBaselineSaver) {
        PersistedEditorBaseline(initial)
    }

internal fun personaEditorIsDirty(
    initial: PersonaEntry?,
    name: String,
    description: String,
    media: CharacterMediaDraftSnapshot,
): Boolean {
    // Any phase other than EDITING is never reported as dirty, so leaving is not blocked while
    // media is still loading or saving.
    if (media.phase != MediaDraftPhase.EDITING) return false
    // The baseline phase is forced to EDITING so that the phase alone never makes the two
    // snapshots differ.
    val initialMedia = initial?.toMediaDraftSnapshot()
        ?.copy(phase = MediaDraftPhase.EDITING)
        ?: CharacterMediaDraftSnapshot(phase = MediaDraftPhase.EDITING)
    // A new entry has a null initial, so it counts as dirty as soon as its name or description is
    // non-empty.
    return name != (initial?.name ?: "") ||
        description != (initial?.description ?: "") ||
        media != initialMedia
}

internal suspend fun finishPersistedEditorExit(
    baseline: PersistedEditorBaseline,
    media: CharacterMediaDraft,
    resetEditorState: (PersonaEntry) -> Unit,
    retryCleanup: suspend () -> Boolean,
): Boolean {
    // The baseline is finalized only after cleanup succeeds. On failure it stays as it was and
    // false is returned, so the exit can be tried again.
    val cleanWithoutFailure = retryCleanup()
    if (cleanWithoutFailure) {
        baseline.finalizePersistedEntry(media, resetEditorState)
    }
    return cleanWithoutFailure
}

private val persistedEditorBaselineSaver = Saver<PersistedEditorBaseline, String>(
    save = { baseline ->
        with(PersistedEntryListSaver) { save(baseline.entry) }
    },
    restore = { saved ->
        PersistedEditorBaseline(PersistedEntryListSaver.restore(saved))
    },
)

internal object PersistedEntryListSaver : Saver<PersonaEntry?, String> {
    override fun SaverScope.save(value: PersonaEntry?): String? =
        value?.encodeListToJson()

    // Restore yields null unless the stored list holds exactly one entry.
    override fun restore(value: String): PersonaEntry? =
        value.decodeListFromJson().singleOrNull()
}
