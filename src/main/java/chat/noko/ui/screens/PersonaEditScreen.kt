/*
 * Hosts the editor for personas and characters, with PersonaEditScreen choosing the path by type.
 * Personas go to PersonaSimpleEdit, a name, description and avatar form that saves when Done is
 * tapped and guards leaving with a discard-changes dialog. Characters first wait for the shared
 * authoring-draft store to load, then go to CharacterEditWizard, which autosaves a recovery draft
 * and shows either a hub or one section at a time. Both editors pair a PersistedEditorBaseline for
 * the saved entry with a CharacterMediaDraft whose phase (EDITING, RESTORING, CLEANUP_PENDING,
 * COMPLETE) decides whether saving, leaving and avatar picking may run. State lives in
 * MutableState holders created in the composables and passed into top-level functions, which read
 * and write them from click handlers and coroutines.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.AvatarStorage
import chat.noko.core.EntryWriteResult
import chat.noko.core.SettingsManager
import chat.noko.core.StagedAsset
import chat.noko.model.CustomModifier
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.model.nokoJson
import chat.noko.model.sanitized
import chat.noko.model.sanitizedGallery
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.action_done
import chat.noko.shared.resources.back
import chat.noko.shared.resources.character_draft_integrity_error
import chat.noko.shared.resources.chat_settings_character_description
import chat.noko.shared.resources.chat_settings_character_name
import chat.noko.shared.resources.common_save
import chat.noko.shared.resources.error_generic
import chat.noko.shared.resources.persona_create_section_gallery
import chat.noko.shared.resources.persona_create_section_style_body
import chat.noko.shared.resources.persona_edit_gallery_body
import chat.noko.shared.resources.persona_edit_save
import chat.noko.shared.resources.persona_edit_tab_identity
import chat.noko.shared.resources.persona_edit_tab_norms
import chat.noko.shared.resources.persona_edit_tab_style
import chat.noko.shared.resources.persona_edit_tab_wallpaper
import chat.noko.shared.resources.persona_edit_title_edit_character
import chat.noko.shared.resources.persona_edit_title_edit_persona
import chat.noko.shared.resources.persona_edit_title_new_character
import chat.noko.shared.resources.persona_edit_title_new_persona
import chat.noko.shared.resources.persona_edit_wallpaper_explainer
import chat.noko.ui.components.AvatarCropFlow
import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterAuthoringDraftStore
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterDraftLoadState
import chat.noko.ui.components.CharacterDraftSnapshot
import chat.noko.ui.components.CharacterHub
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.CharacterMediaDraftSnapshot
import chat.noko.ui.components.CharacterSection
import chat.noko.ui.components.characterSectionTitle
import chat.noko.ui.components.retryPostPersistenceCleanup
import chat.noko.ui.components.CustomModifierFlow
import chat.noko.ui.components.DiscardChangesGuardDialog
import chat.noko.ui.components.DiscardChangesGuardState
import chat.noko.ui.components.DiscardExitDecision
import chat.noko.ui.components.LocalNokoBottomBarInset
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.NokoErrorText
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.components.PersonaFormFields
import chat.noko.ui.components.fileName
import chat.noko.ui.components.prepareEditorExit
import chat.noko.ui.components.rememberAvatarCropFlow
import chat.noko.ui.components.rememberCharacterDraft
import chat.noko.ui.components.rememberCharacterEditorMediaDraft
import chat.noko.ui.components.rememberCharacterMediaDraft
import chat.noko.ui.components.rememberCustomModifierFlow
import chat.noko.ui.components.rememberDiscardChangesGuardState
import chat.noko.ui.components.retryPendingDiscards
import chat.noko.ui.components.toDraftSnapshot
import chat.noko.ui.components.toMediaDraftSnapshot
import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.NokoHapticEvent
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.rememberFilePicker
import chat.noko.ui.platform.rememberNokoHaptics
import java.util.concurrent.CancellationException
import kotlin.reflect.KFunction
import kotlin.time.Clock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.jetbrains.compose.resources.stringResource

/**
 * Routes to the editor for the given type. For characters the draft store's drafts and load state
 * are collected here, and the wizard is composed only in the READY state. When
 * registerCharacterBackHandler is null a no-op is passed instead, so the wizard can always
 * register and unregister its back action without null checks.
 */
@OptIn(ExperimentalUuidApi::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun PersonaEditScreen(
    type: PersonaType,
    editId: String?,
    onBack: () -> Unit,
    routeVisible: Boolean = true,
    registerCharacterBackHandler: ((() -> Unit) -> Unit)? = null,
) {
    if (type == PersonaType.CHARACTER) {
        val store = CharacterAuthoringDraftStore.shared
        val drafts by store.drafts.collectAsState()
        val loadState by store.loadState.collectAsState()
        // Keyed on the store, so recompositions caused by the two collected flows do not start
        // initialization again.
        LaunchedEffect(store) { store.initialize() }
        // The wizard only composes once drafts are READY, so persistedDraft is never looked up
        // against a half-loaded list.
        when (loadState) {
            CharacterDraftLoadState.LOADING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                LoadingIndicator()
            }
            // A failed load shows only the integrity error text; this branch never composes the
            // wizard, so no draft is read or written while the store is in ERROR.
            CharacterDraftLoadState.ERROR -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                NokoErrorText(stringResource(Res.string.character_draft_integrity_error))
            }
            CharacterDraftLoadState.READY -> {
                // A new character gets a fresh id that stays stable for this composition.
                val draftId = editId ?: remember { Uuid.random().toString() }
                // The stored draft is looked up by editId, not by the generated draftId. An
                // existing id therefore reuses the recovery draft that autosave or back wrote
                // under that same id.
                CharacterEditWizard(
                    entryId = draftId,
                    persistedDraft = drafts.firstOrNull { draft -> draft.id == editId },
                    store = store,
                    routeVisible = routeVisible,
                    registerBackHandler = registerCharacterBackHandler ?: {},
                    onBack = onBack,
                )
            }
        }
    } else {
        // Personas use the simpler form, which has no draft store and no autosave.
        PersonaSimpleEdit(editId = editId, onBack = onBack)
    }
}

/**
 * Draws the character hub. The top bar's back runs characterEditWizardRequestBack, the action row
 * holds a save icon, and the scrolling body shows the hub, the current error and a full-width save
 * button. Both save controls call characterEditWizardSave with the same inputs and share its
 * enabled rule, so either one starts the same single save guarded by busy. All state is owned by
 * CharacterEditWizard and comes in as holders, so writes made here are seen there.
 */
@Composable
private fun CharacterEditWizardScaffold(
    title: String,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    draft: CharacterDraft,
    media: CharacterMediaDraft,
    baseline: PersistedEditorBaseline,
    store: CharacterAuthoringDraftStore,
    draftId: String,
    persistedDraft: CharacterAuthoringDraft?,
    wallpaperChosen: MutableState<Boolean>,
    onBack: () -> Unit,
    error: MutableState<String?>,
    genericError: String,
    haptics: NokoHaptics,
    cropFlow: AvatarCropFlow,
    openSection: MutableState<CharacterSection?>,
) {
    NokoScreenScaffold(
        title = title,
        onBack = remember(scope, busy, onBack, genericError, draft, media, baseline, store, draftId, persistedDraft, wallpaperChosen, error) {
            {
                characterEditWizardRequestBack(scope, busy, onBack, genericError, draft, media, baseline, store, draftId, persistedDraft, wallpaperChosen, error)
            }
        },
        actions = {
            saveButton(draft, media, haptics, baseline, busy, error, scope, wallpaperChosen, store, draftId, persistedDraft, onBack, genericError)
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = padding.calculateTopPadding())
                .padding(16.dp)
                // Keeps the last item clear of the bottom bar.
                .padding(bottom = padding.calculateBottomPadding() + LocalNokoBottomBarInset.current),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // avatarPreviewBytes is passed as null, so the hub has only the staged avatar's file
            // name and the wallpaper flag to work from.
            CharacterHub(
                draft = draft,
                hasWallpaper = media.wallpaper != null,
                avatarFileName = media.avatar?.fileName(),
                avatarPreviewBytes = null,
                onAvatarClick = remember(busy, media, haptics, cropFlow) {
                    {
                        launchAvatarCrop(media, haptics, cropFlow, busy)
                    }
                },
                onOpen = remember(openSection) { { section: CharacterSection -> onSectionClicked(openSection, section) } },
            )
            // Shows whichever error was written last; autosave, reconciliation, avatar staging,
            // back and save all write to this same holder.
            NokoErrorText(
                text = error.value,
            )
            // Enabled uses the same three checks as characterEditWizardSave's early return: the
            // draft can be saved, no save or back is running, and media is not restoring.
            Button(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = draft.canSave && !busy.value && media.phase != MediaDraftPhase.RESTORING,
                onClick = remember(busy, draft, media, haptics, baseline, error, scope, wallpaperChosen, store, draftId, persistedDraft, onBack, genericError) {
                    {
                        characterEditWizardSave(draft, media, haptics, baseline, scope, busy, error, store, draftId, onBack, genericError, wallpaperChosen, persistedDraft)
                    }
                },
            ) {
                saveButtonLabel(busy)
            }
        }
    }
}

// Restores the persona fields from a loaded entry.
private fun personaSimpleEditDiscardToEntry(
    name: MutableState<String>,
    description: MutableState<String>,
    error: MutableState<String?>,
    entry: PersonaEntry,
) {
    name.value = entry.name
    description.value = entry.description
    error.value = null
}

// Restores the persona fields from the initial entry, or clears them when there is none.
private fun personaSimpleEditDiscardToInitial(
    initial: PersonaEntry?,
    name: MutableState<String>,
    description: MutableState<String>,
    error: MutableState<String?>,
) {
    // With no initial entry both fields become empty, which is what a brand-new persona starts
    // with.
    name.value = initial?.name ?: ""
    description.value = initial?.description ?: ""
    error.value = null
}

// Returns the entry being edited and whether its lookup has settled. If the entries
// are not loaded yet, the lookup is repeated once they arrive.
@Composable
private fun rememberInitialEntry(
    editId: String?,
    missingIsResolved: Boolean = false,
): Pair<PersonaEntry?, Boolean> {
    // The initial value is read synchronously from both entry lists, so an entry that is already
    // loaded is found on the first composition without waiting for the flow to emit.
    val entries by SettingsManager.allEntries.collectAsState(
        initial = SettingsManager.getEntries(PersonaType.PERSONA) +
            SettingsManager.getEntries(PersonaType.CHARACTER),
    )
    // Keyed on editId, so opening a different entry repeats the lookup instead of keeping the
    // previous result.
    var initial by remember(editId) {
        mutableStateOf(editId?.let { id -> entries.firstOrNull { it.id == id } })
    }
    // Settled at once when there is nothing to look up, when the entry was found, or when the
    // caller accepts a missing id. Example: editId "a" against an empty list gives initial null
    // and resolved false, so the caller keeps showing its loader.
    var initialResolved by remember(editId) {
        mutableStateOf(
            editId == null || initial != null || missingIsResolved,
        )
    }
    // Runs again whenever the entry list changes. The first non-empty list settles the lookup even
    // if the id is absent, and later changes do nothing because initialResolved is then true.
    // Example: lists [] then [b] for editId "a" end with initial null and resolved true; while the
    // list stays empty the lookup stays unresolved.
    LaunchedEffect(editId, entries) {
        if (!initialResolved && entries.isNotEmpty()) {
            initial = editId?.let { id -> entries.firstOrNull { it.id == id } }
            initialResolved = true
        }
    }
    return initial to initialResolved
}

/**
 * Builds the character entry written on save. Text fields are trimmed; the greeting and example
 * dialogue become null when blank, and blank alternate greetings are dropped, so ["  Hi ", "   "]
 * becomes ["Hi"]. Custom modifiers and the gallery go through their sanitizing extensions, while
 * file names, createdAt and origin are taken from the caller unchanged.
 */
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

/**
 * Keeps the baseline across recreation through persistedEditorBaselineSaver. It is keyed on
 * draftId, so a new draft id starts from initial. When a saved value is restored, the initializer
 * is not run and initial is ignored.
 */
@Composable
private fun rememberPersistedEditorBaseline(
    draftId: String?,
    initial: PersonaEntry?,
): PersistedEditorBaseline =
    rememberSaveable(draftId, saver = persistedEditorBaselineSaver) {
        PersistedEditorBaseline(initial)
    }

/**
 * Reports unsaved persona edits only while media is EDITING; in any other phase it returns false,
 * so the discard guard does not prompt during restore or cleanup. Name and description are
 * compared with the initial entry (empty strings when there is none). Media is compared with the
 * initial entry's media forced to EDITING, so the phase alone never counts as a change. Example:
 * no initial entry, empty name and an empty EDITING snapshot give false; typing "A" into the name
 * gives true.
 */
internal fun personaEditorIsDirty(
    initial: PersonaEntry?,
    name: String,
    description: String,
    media: CharacterMediaDraftSnapshot,
): Boolean {
    if (media.phase != MediaDraftPhase.EDITING) return false
    val initialMedia = initial?.toMediaDraftSnapshot()
        ?.copy(phase = MediaDraftPhase.EDITING)
        ?: CharacterMediaDraftSnapshot(phase = MediaDraftPhase.EDITING)
    return name != (initial?.name ?: "") ||
        description != (initial?.description ?: "") ||
        media != initialMedia
}

/**
 * Used once the entry's metadata has been written. The cleanup retry decides the outcome: only
 * when it returns true does the baseline finalize against the media draft and call
 * resetEditorState. On false nothing is finalized, so a later retry starts from the same point.
 * The cleanup result is returned as is.
 */
internal suspend fun finishPersistedEditorExit(
    baseline: PersistedEditorBaseline,
    media: CharacterMediaDraft,
    resetEditorState: (PersonaEntry) -> Unit,
    retryCleanup: suspend () -> Boolean,
): Boolean {
    val cleanWithoutFailure = retryCleanup()
    if (cleanWithoutFailure) {
        baseline.finalizePersistedEntry(media, resetEditorState)
    }
    return cleanWithoutFailure
}

/**
 * Saves an optional entry as a one-element JSON list. A null entry saves as null, so nothing is
 * written to the saved state. Restore yields the single element, and null for an empty or longer
 * list because of singleOrNull.
 */
internal object PersistedEntryListSaver : Saver<PersonaEntry?, String> {
    override fun SaverScope.save(value: PersonaEntry?): String? =
        value?.let { nokoJson.encodeToString(ListSerializer(PersonaEntry.serializer()), listOf(it)) }

    override fun restore(value: String): PersonaEntry? =
        nokoJson.decodeFromString(ListSerializer(PersonaEntry.serializer()), value).singleOrNull()
}

/**
 * Persona form for name, description and avatar. It waits for the entry lookup, then seeds the
 * fields from the baseline, reconciles staged avatar files, and wires the avatar crop, back
 * handling with a discard guard, and the Done action. Field, busy and error states are keyed on
 * draftId, so they reset only when the edited entry changes.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class, ExperimentalUuidApi::class)
@Composable
private fun PersonaSimpleEdit(editId: String?, onBack: () -> Unit) {
    val (existing, resolved) = rememberInitialEntry(editId)
    // Until the lookup settles only a loader is shown. Nothing below, including draftId, exists
    // yet, so the draft id is always derived from the resolved entry.
    if (!resolved) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LoadingIndicator() }
        return
    }

    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val genericError = stringResource(Res.string.error_generic)
    // An existing persona keeps its id; a new one gets a random id that rememberSaveable keeps
    // across recreation, so staged files and the saved baseline stay tied to the same id.
    val draftId = rememberSaveable(editId) { existing?.id ?: Uuid.random().toString() }
    val baseline = rememberPersistedEditorBaseline(draftId, existing)
    // Fields start from baseline.current rather than from existing, so after recreation they
    // follow the restored baseline.
    val nameState = remember(draftId) { mutableStateOf(baseline.current?.name.orEmpty()) }
    var name by nameState
    val descriptionState = remember(draftId) {
        mutableStateOf(baseline.current?.description.orEmpty())
    }
    var description by descriptionState
    // Media is seeded from the persisted entry, or from an empty snapshot for a new persona.
    val media = rememberCharacterMediaDraft(
        draftId = draftId,
        initial = baseline.persistedEntry?.toMediaDraftSnapshot()
            ?: CharacterMediaDraftSnapshot(),
    )
    val busyState = remember(draftId) { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember(draftId) { mutableStateOf<String?>(null) }
    var error by errorState

    // Bring the media draft in line with the staged files that still exist on disk.
    LaunchedEffect(draftId) {
        // Gathers every stage the media draft knows of, both unpersisted and post-persistence,
        // drops duplicates, keeps only those AvatarStorage still reports as existing, and reduces
        // them to file names.
        val staged = (media.allUnpersistedStages() + media.postPersistenceStages).distinct()
            .filter { AvatarStorage.stagedExists(it) }
            .map(StagedAsset::fileName)
            .toSet()
        // For a persona only the avatar counts as a persisted file; an entry without an avatar
        // gives an empty set.
        val persisted = baseline.persistedEntry?.avatarFileName?.let(::setOf).orEmpty()
        media.reconcile(persistedFileNames = persisted, existingStageFileNames = staged)
    }

    // Each crop result is staged under draftId and replaces the avatar, then pending discards of
    // earlier stages are retried. A discard failure or any staging error sets the generic error,
    // while cancellation is rethrown so the coroutine still stops.
    val cropFlow = rememberAvatarCropFlow { rawBytes ->
        try {
            val stagedAsset = AvatarStorage.stageAvatar(rawBytes, draftId)
            media.replaceAvatar(stagedAsset)
            if (!retryPendingDiscards(media)) {
                error = genericError
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            error = genericError
        }
    }
    val discardGuard = rememberDiscardChangesGuardState()
    // Recomputed on every composition from the current fields and media snapshot, so the back
    // request always carries the latest dirty value.
    val dirty = personaEditorIsDirty(
        initial = baseline.current,
        name = name,
        description = description,
        media = media.snapshot(),
    )

    // Handed to the discard dialog together with onBack. It returns whether the rollback or
    // cleanup finished.
    suspend fun discardChanges(): Boolean =
        personaSimpleEditDiscardChanges(media, baseline, nameState, descriptionState, errorState)

    // Captures dirty and the state holders from the current composition; the system back handler
    // and the top bar both call it.
    fun requestBack() {
        personaSimpleEditRequestBack(
            media, scope, discardGuard, dirty, onBack, busyState, genericError, baseline,
            nameState, descriptionState, errorState,
        )
    }

    PaneBackHandler(true, onBack = ::requestBack)
    // The title depends only on editId, so any non-null id is titled as editing.
    val isNew = editId == null
    val title = stringResource(
        if (isNew) {
            Res.string.persona_edit_title_new_persona
        } else {
            Res.string.persona_edit_title_edit_persona
        },
    )
    // While the crop overlay is open it takes the place of the editor.
    if (cropFlow.Overlay()) return

    // Done is disabled only while busy; a blank name or restoring media is rejected inside
    // personaSimpleEditSave instead.
    NokoScreenScaffold(
        title = title,
        onBack = ::requestBack,
        actions = {
            TextButton(
                enabled = !busy,
                onClick = {
                    personaSimpleEditSave(
                        media, haptics, scope, busyState, nameState, errorState, baseline, onBack,
                        genericError, draftId, descriptionState,
                    )
                },
            ) { Text(stringResource(Res.string.action_done)) }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // imePadding on the list keeps the fields above the soft keyboard.
            LazyColumn(
                modifier = Modifier.fillMaxSize().imePadding(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(16.dp),
            ) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        personaFields(media, busyState, haptics, cropFlow, nameState, descriptionState)
                    }
                }
            }
        }
    }
    // Not composed while the crop overlay is showing, because of the early return above.
    DiscardChangesGuardDialog(discardGuard, busy, ::discardChanges, onBack)
}

/**
 * Character editor: holds the draft and its media, autosaves them, and shows either the
 * hub ([CharacterEditWizardScaffold]) or the opened section's detail canvas
 * ([CharacterSectionBody]).
 */
@Composable
private fun CharacterEditWizard(
    entryId: String,
    persistedDraft: CharacterAuthoringDraft?,
    store: CharacterAuthoringDraftStore,
    routeVisible: Boolean,
    registerBackHandler: (() -> Unit) -> Unit,
    onBack: () -> Unit,
) {
    // missingIsResolved is true because a new character's generated id is not in the entry list.
    // Otherwise an unknown id would keep the loader up for as long as the entry list is empty.
    val (existing, loaded) = rememberInitialEntry(entryId, missingIsResolved = true)
    if (!loaded) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            LoadingIndicator()
        }
        return
    }

    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val genericError = stringResource(Res.string.error_generic)
    val draftId = entryId

    // Plain remember keyed on entryId: unlike the persona form, the baseline is not written to
    // saved state, and recovery after recreation comes from the stored draft.
    val baseline = remember(entryId) { PersistedEditorBaseline(existing) }
    val draft = rememberCharacterDraft(existing, draftId, persistedDraft?.snapshot)
    // Media comes from the stored draft first, then from the persisted entry, then from an empty
    // snapshot.
    val media = persistedDraft?.media
        ?: baseline.persistedEntry?.toMediaDraftSnapshot()
        ?: CharacterMediaDraftSnapshot()
    val mediaDraft = rememberCharacterEditorMediaDraft(draftId, media)
    val busy = remember(entryId) { mutableStateOf(false) }
    val errorState = remember(entryId) { mutableStateOf<String?>(null) }
    // The wallpaper opt-in is restored only from the stored draft; without one it starts false.
    val wallpaperChosen = remember(entryId) { mutableStateOf(persistedDraft?.enableWallpapers ?: false) }

    // Reconcile the media draft with the staged files that still exist; gallery
    // images reported missing are dropped from the draft.
    LaunchedEffect(draftId) {
        try {
            // Persisted files are the entry's avatar, its wallpaper and every gallery image, so
            // reconcile can tell saved files apart from stages.
            val persisted = buildSet {
                baseline.persistedEntry?.avatarFileName?.let { add(it) }
                baseline.persistedEntry?.wallpaperFileName?.let { add(it) }
                baseline.persistedEntry?.gallery?.forEach { add(it.fileName) }
            }
            val stages = mediaDraft.allUnpersistedStages()
                .plus(mediaDraft.postPersistenceStages)
                .distinct()
            val reconciliation = mediaDraft.reconcile(
                persistedFileNames = persisted,
                existingStageFileNames = stages
                    .filter { AvatarStorage.stagedExists(it) }
                    .map(StagedAsset::fileName)
                    .toSet(),
            )
            // Gallery items whose files are reported missing are removed from the draft by id; ids
            // not present in the draft are skipped.
            reconciliation.missingGalleryIds.forEach { missingId ->
                val index = draft.gallery.indexOfFirst { it.id == missingId }
                if (index >= 0) draft.gallery.removeAt(index)
            }
        } catch (t: Throwable) {
            // Any failure other than cancellation leaves the draft unchanged and shows the generic
            // error.
            if (t is CancellationException) throw t
            errorState.value = genericError
        }
    }
    // Debounced autosave of the draft and its media.
    val autosaveSnapshot = draft.snapshot()
    val autosaveMedia = mediaDraft.snapshot()
    // Both snapshots are keys, so each edit cancels the running effect and restarts the 300 ms
    // delay, and a write happens only after a 300 ms pause. Example: edits at 0, 100 and 200 ms
    // lead to a single write at about 500 ms. busy is a key too, so finishing a save or back
    // restarts autosave.
    LaunchedEffect(draftId, autosaveSnapshot, autosaveMedia, busy.value) {
        // Autosave waits while busy, since save and back write or delete the stored draft
        // themselves, and while media is in any phase other than EDITING.
        if (busy.value || autosaveMedia.phase != MediaDraftPhase.EDITING) return@LaunchedEffect
        delay(300)
        val saved = characterEditWizardPersistDraft(
            draft, mediaDraft, baseline, store,
            draftId, persistedDraft, wallpaperChosen,
        )
        // A failed store write only shows the generic error; the next edit schedules another
        // attempt.
        if (!saved) {
            errorState.value = genericError
        }
    }

    // Same staging path as the persona form, here under the character's draftId.
    val cropFlow = rememberAvatarCropFlow(
        onCropped = { bytes ->
            try {
                val staged = AvatarStorage.stageAvatar(bytes, draftId)
                mediaDraft.replaceAvatar(staged)
                if (!retryPendingDiscards(mediaDraft)) {
                    errorState.value = genericError
                }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                errorState.value = genericError
            }
        },
    )
    val galleryPicker = rememberFilePicker()
    // Modifier edits go straight into the draft's list; when onSave gets a null index the modifier
    // is appended.
    val modifierFlow = rememberCustomModifierFlow(
        onDelete = { index -> CharacterEditWizardRemoveModifier(draft, index) },
        onSave = { index, edited -> CharacterEditWizardSaveModifier(draft, index, edited) },
    )
    // null shows the hub; a section shows that section's detail canvas.
    val openSection = remember(entryId) { mutableStateOf<CharacterSection?>(null) }

    // rememberUpdatedState keeps the newest back action, so the handler registered with the host,
    // which is only re-registered when visibility changes, still runs with current state.
    val currentRequestBack = rememberUpdatedState<() -> Unit> {
        characterEditWizardRequestBack(scope, busy, onBack, genericError, draft, mediaDraft, baseline, store, draftId, persistedDraft, wallpaperChosen, errorState)
    }
    // Registers only while the route is visible. On dispose, or when routeVisible or the callback
    // changes, the registration is replaced by a no-op, so the host's back no longer reaches this
    // wizard once it is hidden.
    DisposableEffect(routeVisible, registerBackHandler) {
        if (routeVisible) {
            registerBackHandler {
                currentRequestBack.value.invoke()
            }
        }
        onDispose { registerBackHandler {} }
    }
    // Runs the same request-back flow as the host registration, enabled only while the route is
    // visible.
    PaneBackHandler(enabled = routeVisible) {
        characterEditWizardRequestBack(scope, busy, onBack, genericError, draft, mediaDraft, baseline, store, draftId, persistedDraft, wallpaperChosen, errorState)
    }

    // The title follows whether the baseline holds a persisted entry, not whether editId was
    // given.
    val title = stringResource(
        if (baseline.persistedEntry == null) {
            Res.string.persona_edit_title_new_character
        } else {
            Res.string.persona_edit_title_edit_character
        },
    )

    // While the crop stage or the modifier editor is open it replaces the whole hub.
    if (cropFlow.Overlay()) return
    if (modifierFlow.Overlay()) return

    // The detail canvas replaces the hub entirely; leaving a section returns to the hub without
    // leaving the editor.
    val section = openSection.value
    if (section == null) {
        CharacterEditWizardScaffold(
            title, busy, scope, draft, mediaDraft, baseline, store, draftId, persistedDraft,
            wallpaperChosen, onBack, errorState, genericError, haptics, cropFlow, openSection,
        )
    } else {
        // Back inside a section only clears openSection; it neither persists the draft nor exits.
        PaneBackHandler(enabled = routeVisible) { openSection.value = null }
        NokoScreenScaffold(
            title = characterSectionTitle(section),
            onBack = { openSection.value = null },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(top = padding.calculateTopPadding())
                    .padding(16.dp)
                    .padding(bottom = padding.calculateBottomPadding() + LocalNokoBottomBarInset.current),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                characterSectionContent(
                    section, draft, mediaDraft, draftId, wallpaperChosen, errorState, genericError,
                    scope, modifierFlow, haptics, galleryPicker,
                )
                NokoErrorText(errorState.value)
            }
        }
    }
}

private fun readDrafts(drafts: State<List<CharacterAuthoringDraft>>): List<CharacterAuthoringDraft> = drafts.value

private fun readLoadState(loadState: State<CharacterDraftLoadState>): CharacterDraftLoadState = loadState.value

private fun readAllEntries(allEntries: State<List<PersonaEntry>>): List<PersonaEntry> = allEntries.value

private fun readInitialEntry(initial: MutableState<PersonaEntry?>): PersonaEntry? = initial.value
private fun writeInitialEntry(initial: MutableState<PersonaEntry?>, value: PersonaEntry?) { initial.value = value }

private fun readResolved(resolved: MutableState<Boolean>): Boolean = resolved.value
private fun writeResolved(resolved: MutableState<Boolean>, value: Boolean) { resolved.value = value }

/**
 * Read and write helpers that the persona form and the save functions use on their MutableState
 * holders.
 */
internal fun readName(name: MutableState<String>): String = name.value
internal fun writeName(name: MutableState<String>, value: String) { name.value = value }

internal fun readDescription(description: MutableState<String>): String = description.value
internal fun writeDescription(description: MutableState<String>, value: String) { description.value = value }

private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value
internal fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun readError(error: MutableState<String?>): String? = error.value
internal fun writeError(error: MutableState<String?>, value: String?) { error.value = value }

/**
 * Builds the description used when fields are reset from an entry: the entry's description joined
 * with a primitive "personality" value from extensions. A missing or non-primitive value gives
 * just the description, an empty description gives just the personality, and when both are present
 * they are separated by a blank line, so "Kind" and "Shy" become "Kind\n\nShy".
 */
private fun PersonaEntry.personalityTrimmedFallback(): String {
    val personality = (extensions["personality"] as? JsonPrimitive)?.contentOrNull.orEmpty()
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
    // Reset applied to whichever entry the baseline's finalize step passes back once cleanup
    // succeeds.
    val resetToEntry: (PersonaEntry) -> Unit = { source ->
        nameState.value = source.name
        descriptionState.value = source.personalityTrimmedFallback()
        errorState.value = null
    }

    // CLEANUP_PENDING and COMPLETE mean the entry metadata has already been written, so leaving
    // retries that cleanup instead of rolling the media back.
    return if (
        mediaDraft.phase == MediaDraftPhase.CLEANUP_PENDING ||
            mediaDraft.phase == MediaDraftPhase.COMPLETE
    ) {
        finishPersistedEditorExit(
            persistedBaseline,
            mediaDraft,
            resetToEntry,
            retryCleanup = { retryPostPersistenceCleanup(mediaDraft) },
        )
    } else {
        // Otherwise prepareEditorExit receives the baseline's media (an empty snapshot for a new
        // persona) and a reset that restores the fields from that same entry; its result is
        // returned.
        val source = persistedBaseline.current
        prepareEditorExit(
            media = mediaDraft,
            initialMedia = source?.toMediaDraftSnapshot() ?: CharacterMediaDraftSnapshot(),
            resetEditorState = {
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

/**
 * Back action for the persona form. It does nothing while busy or while media is restoring. After
 * a save has reached cleanup, it retries that cleanup under busy and leaves only on success.
 * Otherwise the discard guard decides from dirty and busy, and an EXIT decision leaves at once and
 * then releases the guard's claim.
 */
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
    if (readBusy(busyState) || mediaDraft.phase == MediaDraftPhase.RESTORING) return
    if (
        mediaDraft.phase == MediaDraftPhase.CLEANUP_PENDING ||
            mediaDraft.phase == MediaDraftPhase.COMPLETE
    ) {
        // busy is raised before the coroutine starts, so a second back press in between hits the
        // first check and is ignored.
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
            // A failed cleanup keeps the user on the screen with the discard-failed message; busy
            // is already cleared, so back can be tried again.
            if (ok) onBack() else writeError(errorState, discardFailedMessage)
        }
    } else if (
        backDiscardGuard.requestExit(
            dirty,
            readBusy(busyState),
        ) == DiscardExitDecision.EXIT
    ) {
        onBack()
        backDiscardGuard.releaseExitClaim()
    }
}

/**
 * Entry point for the persona save controls. It rejects the tap while a save is running, when the
 * name is blank or while media is restoring. Otherwise it confirms with a haptic, marks busy,
 * clears the old error and runs the suspending personaSimpleEditSave overload in scope with the
 * same states.
 */
internal fun personaSimpleEditSave(
    mediaDraft: CharacterMediaDraft,
    haptics: NokoHaptics,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    nameState: MutableState<String>,
    errorState: MutableState<String?>,
    persistedBaseline: PersistedEditorBaseline,
    onBack: () -> Unit,
    genericError: String,
    draftId: String,
    descriptionState: MutableState<String>,
) {
    if (readBusy(busyState) || readName(nameState).isBlank()) return
    if (mediaDraft.phase == MediaDraftPhase.RESTORING) return
    haptics.confirm()
    // busy is raised synchronously, before launch, so a repeated tap in the same frame is rejected
    // by the first check.
    writeBusy(busyState, true)
    writeError(errorState, null)
    scope.launch {
        personaSimpleEditSave(
            mediaDraft, persistedBaseline, onBack, genericError, draftId,
            nameState, descriptionState, errorState, busyState,
        )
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
    // The persisted entry's media in phase EDITING is what an untouched editor would produce; for
    // a new character this is null.
    val expectedMedia = source?.toMediaDraftSnapshot()?.copy(
        phase = MediaDraftPhase.EDITING,
    )
    // Example: a field is edited and then typed back to its saved value, so snapshot and media
    // match the entry again, and the stored draft is deleted; the result of the delete is
    // returned.
    if (source != null && snapshot == source.toDraftSnapshot() && media == expectedMedia) {
        return store.delete(draftId)
    }
    // current is the stored draft the caller passed in; when snapshot, media and the wallpaper
    // choice all equal it, no write is made.
    if (
        current != null &&
            current.snapshot == snapshot &&
            current.media == media &&
            current.enableWallpapers == readWallpaperChosen(wallpaperChosen)
    ) {
        return true
    }
    // createdAt keeps the stored draft's time, then the entry's, then now; origin falls back the
    // same way to "local". updatedAt is set to now on each upsert.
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

/**
 * Back action for the wizard. Leaving keeps edits by running characterEditWizardPersistDraft,
 * which stores a recovery draft or deletes it when it matches the saved entry, and then leaves. If
 * that fails, the wizard stays open with the generic error. While busy it returns without doing
 * anything.
 */
internal fun characterEditWizardRequestBack(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onBack: () -> Unit,
    genericError: String,
    draft: CharacterDraft,
    media: CharacterMediaDraft,
    baseline: PersistedEditorBaseline,
    store: CharacterAuthoringDraftStore,
    draftId: String,
    persistedDraft: CharacterAuthoringDraft?,
    wallpaperChosen: MutableState<Boolean>,
    error: MutableState<String?>
) {
    if (readWizardBusy(busy)) return
    // Raising busy also pauses autosave, whose effect is keyed on it, while this write runs.
    writeWizardBusy(busy, true)
    scope.launch {
        val ok = characterEditWizardPersistDraft(
            draft = draft,
            mediaDraft = media,
            persistedBaseline = baseline,
            store = store,
            draftId = draftId,
            current = persistedDraft,
            wallpaperChosen = wallpaperChosen
        )
        writeWizardBusy(busy, false)
        if (ok) onBack() else writeWizardError(error, genericError)
    }
}

private fun currentRequestBack(currentRequestBack: State<KFunction<Unit>>): KFunction<Unit> {
    return currentRequestBack.value
}

/**
 * Turns on chat wallpapers and marks the wallpaper prompt as shown, but only when the user chose
 * wallpapers and the saved entry has a wallpaper file. In every other case there is nothing to do
 * and it returns true.
 */
internal suspend fun applyWallpaperPreference(wallpaperChosen: MutableState<Boolean>, fileName: String?): Boolean {
    if (!readWallpaperChosen(wallpaperChosen) || fileName == null) return true
    // Cancellation propagates; any other failure is reported as false.
    return try {
        SettingsManager.setShowChatWallpapers(true)
        SettingsManager.setWallpaperPromptShown()
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        false
    }
}

// Saves a baseline across recreation as its serialized snapshot.
private val persistedEditorBaselineSaver = Saver<PersistedEditorBaseline, String>(
    save = { nokoJson.encodeToString(PersistedEditorBaselineSnapshot.serializer(), it.snapshot()) },
    restore = { PersistedEditorBaseline(nokoJson.decodeFromString(PersistedEditorBaselineSnapshot.serializer(), it)) },
)

// Writes the character entry (unless media cleanup is already under way), finishes the editor exit,
// and drops the recovery draft on success; otherwise keeps a recovery draft and shows the error.
internal fun characterEditWizardSave(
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
    persistedDraft: CharacterAuthoringDraft?,
) {
    // Rechecked here, so a tap that reaches this function is rejected even if the button has not
    // yet recomposed as disabled.
    if (busy.value || !draft.canSave || media.phase == MediaDraftPhase.RESTORING) return
    haptics.confirm()
    // The snapshot and file names are read before launch, so the save writes the draft as it was
    // at the tap even if editing continues.
    val snapshot = draft.snapshot()
    val avatarFileName = media.avatar?.fileName()
    val wallpaperFileName = media.wallpaper?.fileName()
    // createdAt and origin carry over from the saved entry; a new character uses the current time
    // and "local".
    val createdAt = baseline.current?.createdAt ?: Clock.System.now().toEpochMilliseconds()
    val origin = baseline.current?.origin ?: "local"
    busy.value = true
    error.value = null
    scope.launch {
        // Media in CLEANUP_PENDING or COMPLETE means the entry is already written, so the write is
        // skipped and only the cleanup and the wallpaper preference are retried, against the
        // baseline's persisted entry.
        val finished = if (
            media.phase == MediaDraftPhase.CLEANUP_PENDING ||
            media.phase == MediaDraftPhase.COMPLETE
        ) {
            val persisted = baseline.persistedEntry
            finishPersistedEditorExit(
                baseline = baseline,
                media = media,
                resetEditorState = { persisted -> draft.apply(persisted.toDraftSnapshot()) },
                retryCleanup = {
                    retryPostPersistenceCleanup(media) &&
                        applyWallpaperPreference(wallpaperChosen, persisted?.wallpaperFileName)
                },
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
            // Every file the new entry points at: avatar, wallpaper and each gallery image. The
            // same set goes to beginMetadataSave and, after success, to metadataPersisted.
            val referencedFiles = buildSet {
                entry.avatarFileName?.let(::add)
                entry.wallpaperFileName?.let(::add)
                entry.gallery.forEach { add(it.fileName) }
            }
            // beginMetadataSave runs before the write, and exactly one of metadataWriteFailed or
            // metadataPersisted follows it on each path below.
            media.beginMetadataSave(referencedFiles)
            val result = try {
                SettingsManager.saveEntry(entry)
            } catch (cause: Throwable) {
                // metadataWriteFailed and the busy reset come before cancellation is rethrown, so
                // a cancelled save still releases the media draft and re-enables the buttons.
                media.metadataWriteFailed()
                busy.value = false
                if (cause is CancellationException) throw cause
                error.value = genericError
                return@launch
            }
            // A write that returns without throwing but reports anything other than SUCCESS is
            // handled the same way as a thrown failure.
            if (result != EntryWriteResult.SUCCESS) {
                media.metadataWriteFailed()
                busy.value = false
                error.value = genericError
                return@launch
            }
            // The baseline is updated before the media draft, so finishPersistedEditorExit
            // finalizes against the new entry.
            baseline.metadataPersisted(entry)
            media.metadataPersisted(referencedFiles)
            finishPersistedEditorExit(
                baseline = baseline,
                media = media,
                resetEditorState = { persisted -> draft.apply(persisted.toDraftSnapshot()) },
                retryCleanup = {
                    retryPostPersistenceCleanup(media) &&
                        applyWallpaperPreference(wallpaperChosen, entry.wallpaperFileName)
                },
            )
        }
        // Because of &&, the stored draft is deleted only when the exit finished. A failed cleanup
        // or a failed delete both keep the user on the screen.
        val recoveryCleaned = finished && draftStore.delete(draftId)
        if (!recoveryCleaned) {
            // When anything failed, the edits are written back to the store as a recovery draft.
            // This write's result is not checked, and the generic error is shown either way.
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

/**
 * Fills the persona form with avatar, name and description, reading and writing the holders
 * directly so typing updates the same state that dirty checks and saving read.
 */
@Composable
private fun ColumnScope.personaFields(
    media: CharacterMediaDraft,
    busyState: MutableState<Boolean>,
    haptics: NokoHaptics,
    cropFlow: AvatarCropFlow,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
) {
    PersonaFormFields(
        type = PersonaType.PERSONA,
        avatarDescriptor = media.avatar?.fileName(),
        onAvatarClick = remember(busyState, media, haptics, cropFlow) {
            {
                // The picker opens only while the draft is editable and no save is running
                if (!busyState.value && media.phase == MediaDraftPhase.EDITING) {
                    haptics.tap()
                    cropFlow.launchPick()
                }
            }
        },
        name = readName(nameState),
        onNameChange = remember(nameState) { { value: String -> writeName(nameState, value) } },
        description = readDescription(descriptionState),
        onDescriptionChange = remember(descriptionState) { { value: String -> writeDescription(descriptionState, value) } },
    )
}

/**
 * Save content for a text button: a loader while busy, the save label otherwise.
 */
@Composable
private fun saveLabel(busyState: MutableState<Boolean>) {
    if (readBusy(busyState)) {
        LoadingIndicator()
    } else {
        Text(text = stringResource(Res.string.common_save))
    }
}

/**
 * Icon counterpart of saveLabel: a loader while busy, a check mark otherwise.
 */
@Composable
private fun saveIcon(busyState: MutableState<Boolean>) {
    if (readBusy(busyState)) {
        LoadingIndicator()
    } else {
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = stringResource(Res.string.common_save),
        )
    }
}

/**
 * The persona editor's save icon: its parameters are everything personaSimpleEditSave needs, and
 * a tap passes them on.
 */
@Composable
private fun RowScope.saveAction(
    media: CharacterMediaDraft, haptics: NokoHaptics,
    scope: CoroutineScope, nameState: MutableState<String>,
    errorState: MutableState<String?>, baseline: PersistedEditorBaseline,
    onBack: () -> Unit, genericError: String, draftId: String, descriptionState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    IconButton(
        onClick = remember(
            busyState, nameState, media, haptics, errorState, scope, baseline, descriptionState, onBack, genericError, draftId,
        ) {
            {
                personaSimpleEditSave(
                    media, haptics, scope, busyState, nameState, errorState, baseline, onBack, genericError, draftId,
                    descriptionState,
                )
            }
        },
        // Saving needs a name, no save already running and media that is not being restored
        enabled = readName(nameState).isNotBlank() && !readBusy(busyState) && media.phase != MediaDraftPhase.RESTORING,
        content = { saveIcon(busyState) },
    )
}

// Scrolling body of the persona editor: profile card, error text and the save button.
@Composable
private fun PersonaSimpleEditBody(
    media: CharacterMediaDraft,
    busy: MutableState<Boolean>,
    name: MutableState<String>,
    haptics: NokoHaptics,
    error: MutableState<String?>,
    scope: CoroutineScope,
    baseline: PersistedEditorBaseline,
    description: MutableState<String>,
    onBack: () -> Unit,
    genericError: String,
    draftId: String,
    cropFlow: AvatarCropFlow,
    padding: PaddingValues,
) {
    val bottomInset = LocalNokoBottomBarInset.current
    // imePadding comes before verticalScroll, so the scroll viewport itself shrinks above the
    // keyboard. The paddings after verticalScroll sit inside the scrolled content, so the bottom
    // inset scrolls with the last item.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(top = padding.calculateTopPadding())
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .padding(bottom = padding.calculateBottomPadding() + bottomInset),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NokoSectionCard {
            personaFields(media, busy, haptics, cropFlow, name, description)
        }
        NokoErrorText(readError(error))

        // The same three conditions as personaSimpleEditSave's early returns, so a disabled button
        // and a rejected tap agree.
        val saveEnabled =
            readName(name).isNotBlank()
                && !readBusy(busy)
                && media.phase != MediaDraftPhase.RESTORING
        val onSaveClick =
            remember(
                busy,
                name,
                media,
                haptics,
                error,
                scope,
                baseline,
                description,
                onBack,
                genericError,
                draftId,
            ) {
                {
                    personaSimpleEditSave(
                        mediaDraft = media,
                        haptics = haptics,
                        scope = scope,
                        busyState = busy,
                        nameState = name,
                        errorState = error,
                        persistedBaseline = baseline,
                        descriptionState = description,
                        onBack = onBack,
                        genericError = genericError,
                        draftId = draftId,
                    )
                }
            }
        Button(
            onClick = onSaveClick,
            enabled = saveEnabled,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) {
            saveButtonLabel(busy)
        }
    }
}

/**
 * index must point at an existing modifier; the flow receives its current value to edit.
 */
private fun CharacterEditWizardModifierEdit(draft: CharacterDraft, modifierFlow: CustomModifierFlow, index: Int) {
    modifierFlow.launchEdit(index, draft.customModifiers[index])
}

private fun CharacterEditWizardGalleryRemove(
    draft: CharacterDraft,
    media: CharacterMediaDraft,
    scope: CoroutineScope,
    genericError: String,
    error: MutableState<String?>,
    idx: Int,
) {
    // removeAt returns the removed item, and its id tells the media draft which gallery entry to
    // drop.
    val removed = draft.gallery.removeAt(idx)
    media.removeGallery(removed.id)
    // The discard runs asynchronously; a failed discard only sets the generic error and does not
    // put the entry back.
    scope.launch {
        if (!retryPendingDiscards(media)) error.value = genericError
    }
}

// Hands the current back request to the host while the route is visible.
private fun DisposableEffectScope.CharacterEditWizardBackHandler(
    routeVisible: Boolean,
    registerBackHandler: ((() -> Unit) -> Unit)?,
    currentRequestBack: State<() -> Unit>,
): DisposableEffectResult {
    if (routeVisible && registerBackHandler != null) {
        // The host receives a wrapper that reads currentRequestBack when invoked, so it always
        // runs the newest back action.
        registerBackHandler { currentRequestBack.value.invoke() }
    }
    // Disposal registers a no-op even when nothing was registered, so the host is left holding an
    // empty handler rather than a lambda into this scope.
    return onDispose { registerBackHandler?.invoke { } }
}

/**
 * A null index appends a new modifier; any other index replaces the modifier at that position.
 */
private fun CharacterEditWizardSaveModifier(draft: CharacterDraft, index: Int?, modifier: CustomModifier) {
    if (index == null) {
        draft.customModifiers.add(modifier)
    } else {
        draft.customModifiers[index] = modifier
    }
}

private fun CharacterEditWizardRemoveModifier(draft: CharacterDraft, index: Int) {
    draft.customModifiers.removeAt(index)
}

/**
 * Connects the opened section's body to the draft and the media. Avatar and wallpaper previews use
 * the AvatarStorage paths of the staged files, or null when none is set. The callbacks cover
 * wallpaper staging and removal, custom modifier editing and creation, and gallery import and
 * removal, each remembered against what it captures.
 */
@Composable
private fun ColumnScope.characterSectionContent(
    section: CharacterSection,
    draft: CharacterDraft,
    media: CharacterMediaDraft,
    draftId: String,
    wallpaperChosen: MutableState<Boolean>,
    error: MutableState<String?>,
    genericError: String,
    scope: CoroutineScope,
    modifierFlow: CustomModifierFlow,
    haptics: NokoHaptics,
    galleryPicker: FilePicker,
) {
    val avatarPath =
        media.avatar?.fileName()?.let { AvatarStorage.getPath(it).toString() }
    val wallpaperPath =
        media.wallpaper?.fileName()?.let { AvatarStorage.getPath(it).toString() }
    CharacterSectionBody(
        section = section,
        draft = draft,
        avatarPath = avatarPath,
        wallpaperPath = wallpaperPath,
        onPickWallpaper =
            remember(draftId, media, wallpaperChosen, error, genericError) {
                // The staging object is built once per key set, and the picker gets it as a
                // suspend function of the picked bytes.
                val staging = CharacterWallpaperStaging(
                    draftId = draftId,
                    media = media,
                    genericError = genericError,
                    wallpaperChosen = wallpaperChosen,
                    error = error,
                )
                val pick: suspend (ByteArray) -> Unit = { bytes -> staging(bytes) }
                pick
            },
        onRemoveWallpaper =
            remember(media, draftId, scope, error, genericError) {
                {
                    // The local draft drops the wallpaper first, so the UI updates at once. The
                    // discard of its staged file then runs in the coroutine scope and reports any
                    // failure through error.
                    media.removeWallpaper(draftId)
                    scope.launch {
                        if (!retryPendingDiscards(media)) error.value = genericError
                    }
                }
            },
        onCustomModifierSelected =
            remember(modifierFlow, draft) {
                { index: Int -> CharacterEditWizardModifierEdit(draft, modifierFlow, index) }
            },
        onAddCustomModifier =
            remember(haptics, modifierFlow, draft) {
                {
                    haptics.tap()
                    // launchNew receives the current modifier list along with the request to
                    // create one.
                    modifierFlow.launchNew(draft.customModifiers)
                }
            },
        onPickGalleryImage =
            remember(haptics, scope, galleryPicker, media, draft, error, genericError) {
                {
                    haptics.tap()
                    // A new import object is built on each tap and started in the scope; it is
                    // given error and genericError to report through.
                    GalleryImageImport(galleryPicker, media, draft, genericError, error)(scope)
                }
            },
        onMediaSlotSelected =
            remember(draft, media, scope, error, genericError) {
                { index: Int -> CharacterEditWizardGalleryRemove(draft, media, scope, genericError, error, index) }
            },
    )
}

@Composable
private fun RowScope.saveButton(
    draft: CharacterDraft,
    media: CharacterMediaDraft,
    haptics: NokoHaptics,
    baseline: PersistedEditorBaseline,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    wallpaperChosen: MutableState<Boolean>,
    draftStore: CharacterAuthoringDraftStore,
    draftId: String,
    initialAuthoringDraft: CharacterAuthoringDraft?,
    onBack: () -> Unit,
    genericError: String,
) {
    // The click handler is rebuilt whenever any input to characterEditWizardSave changes. This
    // keeps the lambda from holding on to an old draft, baseline or callback.
    val onClick =
        remember(
            busy,
            draft,
            media,
            haptics,
            baseline,
            error,
            scope,
            wallpaperChosen,
            draftStore,
            draftId,
            initialAuthoringDraft,
            onBack,
            genericError,
        ) {
            {
                characterEditWizardSave(
                    draft = draft,
                    media = media,
                    haptics = haptics,
                    baseline = baseline,
                    scope = scope,
                    busy = busy,
                    error = error,
                    draftStore = draftStore,
                    draftId = draftId,
                    onBack = onBack,
                    genericError = genericError,
                    wallpaperChosen = wallpaperChosen,
                    persistedDraft = initialAuthoringDraft,
                )
            }
        }
    // Enabled mirrors the early return in characterEditWizardSave, so a disabled icon and a
    // rejected tap agree.
    IconButton(
        onClick = onClick,
        enabled = draft.canSave && !busy.value && media.phase != MediaDraftPhase.RESTORING,
    ) {
        if (busy.value) {
            LoadingIndicator()
        } else {
            Icon(
                imageVector = Icons.Rounded.Check,
                contentDescription = stringResource(Res.string.common_save),
            )
        }
    }
}

// Ignored while saving or while the media draft is not editable.
private fun launchAvatarCrop(
    media: CharacterMediaDraft,
    haptics: NokoHaptics,
    avatarCropFlow: AvatarCropFlow,
    busy: MutableState<Boolean>,
) {
    if (busy.value || media.phase != MediaDraftPhase.EDITING) return
    haptics.tap()
    avatarCropFlow.launchPick()
}

/**
 * A non-null section makes CharacterEditWizard show that section's canvas in place of the hub on
 * the next composition.
 */
private fun onSectionClicked(
    openSection: MutableState<CharacterSection?>,
    section: CharacterSection,
) {
    openSection.value = section
}

/**
 * Label shared by the full-width save buttons: a loader while busy, the save text otherwise.
 */
@Composable
private fun RowScope.saveButtonLabel(busy: MutableState<Boolean>) {
    if (busy.value) {
        LoadingIndicator()
    } else {
        Text(text = stringResource(Res.string.common_save))
    }
}
