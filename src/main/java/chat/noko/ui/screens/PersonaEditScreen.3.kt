package chat.noko.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LoadingIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import chat.noko.core.AvatarStorage
import chat.noko.core.StagedAsset
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.back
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
import chat.noko.shared.resources.persona_edit_title_new_character
import chat.noko.shared.resources.persona_edit_wallpaper_explainer
import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterAuthoringDraftStore
import chat.noko.ui.components.CharacterMediaDraftSnapshot
import chat.noko.ui.components.CharacterSection
import chat.noko.ui.components.CharacterSectionSwitcher
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.components.rememberAvatarCropFlow
import chat.noko.ui.components.rememberCharacterDraft
import chat.noko.ui.components.rememberCharacterEditorMediaDraft
import chat.noko.ui.components.rememberCustomModifierFlow
import chat.noko.ui.components.retryPendingDiscards
import chat.noko.ui.components.toMediaDraftSnapshot
import chat.noko.ui.platform.NokoHapticEvent
import chat.noko.ui.platform.rememberFilePicker
import chat.noko.ui.platform.rememberNokoHaptics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/**
 * Character editor: holds the draft and its media, autosaves them, and hands the
 * hub and the opened section's detail canvas to [CharacterSectionSwitcher].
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
    val (existing, loaded) = rememberInitialEntry(entryId, waitForLoad = true)
    // Everything below needs the loaded entry, so the indicator is all that is shown until
    // rememberInitialEntry reports loaded; the early return comes before any of the later remember
    // calls.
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

    // Keyed on entryId, so the baseline is taken once from the entry as loaded and does not follow
    // later recompositions.
    val baseline = remember(entryId) { PersistedEditorBaseline(existing) }
    val draft = rememberCharacterDraft(existing, draftId, persistedDraft?.snapshot)
    // Media comes first from the saved draft, then from the persisted entry, then is empty, so an
    // unsaved draft's media takes precedence over what is stored.
    val media = persistedDraft?.media
        ?: baseline.persistedEntry?.toMediaDraftSnapshot()
        ?: CharacterMediaDraftSnapshot()
    val mediaDraft = rememberCharacterEditorMediaDraft(draftId, media)
    val busy = remember(entryId) { mutableStateOf(false) }
    val errorState = remember(entryId) { mutableStateOf<String?>(null) }
    val wallpaperChosen = remember(entryId) { mutableStateOf(persistedDraft?.enableWallpapers ?: false) }

    // Reconcile the media draft with the staged files that still exist; gallery
    // images reported missing are dropped from the draft.
    LaunchedEffect(draftId) {
        try {
            // File names already owned by the persisted entry (avatar, wallpaper, gallery);
            // reconcile gets them apart from the staged files.
            val persisted = buildSet {
                baseline.persistedEntry?.avatarFileName?.let { add(it) }
                baseline.persistedEntry?.wallpaperFileName?.let { add(it) }
                baseline.persistedEntry?.gallery?.forEach { add(it.fileName) }
            }
            // Stages not yet persisted and stages kept after persistence are combined and
            // deduplicated, so each is checked on disk only once.
            val stages = mediaDraft.allUnpersistedStages()
                .plus(mediaDraft.postPersistenceStages)
                .distinct()
            val reconciliation = mediaDraft.reconcile(
                persisted = persisted,
                stagedExisting = stages
                    .filter { AvatarStorage.stagedExists(it) }
                    .map(StagedAsset::fileName)
                    .toSet(),
            )
            // Gallery ids are looked up one by one; an id that is no longer in the draft gives
            // index -1 and is skipped.
            reconciliation.missingGalleryIds.forEach { missingId ->
                val index = draft.gallery.indexOfFirst { it.id == missingId }
                if (index >= 0) draft.gallery.removeAt(index)
            }
        } catch (t: Throwable) {
            // Coroutine cancellation (leaving the composition or a change of draftId) is rethrown
            // so the effect actually stops; only real failures become the generic error shown to
            // the user.
            if (t is CancellationException) throw t
            errorState.value = genericError
        }
    }
    // Debounced autosave of the draft and its media.
    val autosaveSnapshot = draft.snapshot()
    val autosaveMedia = mediaDraft.snapshot()
    // busy.value is a key so that when a save finishes and busy drops back to false, the effect
    // restarts and the latest state gets autosaved.
    LaunchedEffect(draftId, autosaveSnapshot, autosaveMedia, busy.value) {
        // Autosave is skipped while a save or back request holds busy, and whenever the media
        // draft has left the EDITING phase, so it never writes over a draft that is being
        // committed or torn down.
        if (busy.value || autosaveMedia.phase != MediaDraftPhase.EDITING) return@LaunchedEffect
        // Every change to the draft snapshot or media snapshot restarts this effect and cancels
        // the pending delay, so typing only leads to a write 300 ms after the last edit.
        delay(300)
        val saved = persistDraft(
            draft, mediaDraft, baseline, store,
            draftId, persistedDraft, wallpaperChosen,
        )
        if (!saved) {
            errorState.value = genericError
        }
    }

    val cropFlow = rememberAvatarCropFlow(
        onCrop = { bytes ->
            try {
                val staged = AvatarStorage.stageAvatar(bytes, draftId)
                mediaDraft.replaceAvatar(staged)
                // Replacing the avatar can leave earlier staged files waiting to be discarded;
                // when that retry fails, the error is shown, but the new avatar stays in place.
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
    val modifierFlow = rememberCustomModifierFlow(
        onDelete = { index ->
            draft.modifierCandidates.getOrNull(index)?.let(draft::deleteModifierCandidate)
        },
        onUpdate = { index, edited ->
            draft.modifierCandidates.getOrNull(index)?.let { draft.updateModifierCandidate(it, edited) }
        },
    )
    val openSection = remember(entryId) { mutableStateOf<CharacterSection?>(null) }

    // rememberUpdatedState keeps the registered handler pointing at the latest lambda, so the back
    // handler registered once per visibility change still sees the current state without being
    // registered again on every recomposition.
    val currentRequestBack = rememberUpdatedState<() -> Unit> {
        requestBack(scope, busy, onBack, genericError, draft, mediaDraft, baseline, store, draftId, persistedDraft, wallpaperChosen, errorState)
    }
    // Keyed on routeVisible: when the route becomes hidden, the effect disposes and clears the
    // handler and does not register again until it is visible.
    DisposableEffect(routeVisible, registerBackHandler) {
        if (routeVisible) {
            registerBackHandler {
                currentRequestBack.value.invoke()
            }
        }
        // On dispose the handler is replaced with a no-op, so a hidden or removed editor no longer
        // catches back presses for the route.
        onDispose { registerBackHandler {} }
    }
    PaneBackHandler(enabled = routeVisible) {
        requestBack(scope, busy, onBack, genericError, draft, mediaDraft, baseline, store, draftId, persistedDraft, wallpaperChosen, errorState)
    }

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

    CharacterSectionSwitcher(
        section = openSection.value,
        onDismiss = { openSection.value = null },
        { section ->
            when (section) {
                CharacterSection.Norms -> CharacterSectionCanvas(
                    stringResource(Res.string.persona_edit_tab_norms),
                ) { pad ->
                    NormsTab(draft, pad)
                }

                CharacterSection.Style -> CharacterSectionCanvas(
                    stringResource(Res.string.persona_edit_tab_style),
                    stringResource(Res.string.persona_create_section_style_body),
                ) { pad ->
                    CharacterStyleSection(
                        styleSamples = draft.styleSamples,
                        modifierCandidates = draft.modifierCandidates,
                        response = draft.response,
                        onUpdateResponse = { draft.response = it },
                        onAddStyleSample = draft::addStyleSample,
                        onUpdateStyleSample = { index, text ->
                            draft.styleSamples.getOrNull(index)?.let {
                                draft.updateStyleSample(it, text)
                            }
                        },
                        onDeleteModifierCandidate = { index, _ ->
                            draft.modifierCandidates.getOrNull(index)?.let {
                                draft.deleteModifierCandidate(it)
                            }
                        },
                        canAddModifier = draft.modifierCandidateHasChars(userName = "", characterName = draft.name),
                        onAddModifierCandidate = { modifierFlow.startAdd() },
                        onEditModifierCandidate = { index, _ -> modifierFlow.startEdit(index) },
                        contentPadding = pad,
                    )
                }

                CharacterSection.Identity -> CharacterSectionCanvas(
                    stringResource(Res.string.persona_edit_tab_identity),
                ) { pad ->
                    IdentityTab(draft, mediaDraft, errorState = errorState.value, contentPadding = pad)
                }

                CharacterSection.Gallery -> CharacterSectionCanvas(
                    stringResource(Res.string.persona_create_section_gallery),
                    stringResource(Res.string.persona_edit_gallery_body),
                ) { pad ->
                    GalleryTab(draft, mediaDraft, galleryPicker, errorState = errorState.value, contentPadding = pad)
                }

                CharacterSection.Wallpaper -> CharacterSectionCanvas(
                    stringResource(Res.string.persona_edit_tab_wallpaper),
                    stringResource(Res.string.persona_edit_wallpaper_explainer),
                ) { pad ->
                    CharacterWallpaperSection(
                        mediaDraft = mediaDraft,
                        enableWallpapers = wallpaperChosen.value,
                        onEnableWallpapersChange = { wallpaperChosen.value = it },
                        contentPadding = pad,
                        errorState = errorState.value,
                    )
                }
            }
        },
    ) {
        SaveTopBar(
            title = title,
            save = { requestSave(scope, busy, draft, mediaDraft, baseline, store, draftId, persistedDraft, wallpaperChosen, onBack, errorState, genericError) },
            saveDescription = stringResource(Res.string.persona_edit_save),
            onBack = onBack,
            backDescription = stringResource(Res.string.back),
            saveEnabled = !busy.value,
            saveLoading = busy.value,
            onSave = {
                haptics.perform(NokoHapticEvent.Confirm)
                openSection.value = null
            },
        )
        SummaryTab(
            draft,
            mediaDraft,
            wallpaperChosen,
            onOpenSection = { openSection.value = it },
            onEditAvatar = { mediaDraft.avatar?.let(cropFlow::open) },
        )
    }
}
