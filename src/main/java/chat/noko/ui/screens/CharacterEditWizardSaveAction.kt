/*
 * Bundles every input of characterEditWizardSave into one object callable with no arguments, so
 * the save can fill any () -> Unit slot. Each call forwards the same captured draft, media,
 * baseline, scope and draft store.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterAuthoringDraftStore
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.platform.NokoHaptics

import kotlinx.coroutines.CoroutineScope

/**
 * The busy, error and wallpaperChosen fields are MutableState holders, not values, so changes made
 * through them reach whatever else reads the same holders.
 */
internal class CharacterEditWizardSaveAction(
    private val draft: CharacterDraft,
    private val media: CharacterMediaDraft,
    private val haptics: NokoHaptics,
    private val baseline: PersistedEditorBaseline,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val store: CharacterAuthoringDraftStore,
    private val draftId: String,
    private val onBack: () -> Unit,
    private val genericError: String,
    private val wallpaperChosen: MutableState<Boolean>,
    private val persistedDraft: CharacterAuthoringDraft,
) : () -> Unit {
    /**
     * The store field is passed on as draftStore; nothing is computed here, so each call re-runs
     * the full save with the arguments captured at construction.
     */
    override fun invoke() {
        characterEditWizardSave(
            draft = draft,
            media = media,
            haptics = haptics,
            baseline = baseline,
            scope = scope,
            busy = busy,
            error = error,
            draftStore = store,
            draftId = draftId,
            onBack = onBack,
            genericError = genericError,
            wallpaperChosen = wallpaperChosen,
            persistedDraft = persistedDraft,
        )
    }
}
