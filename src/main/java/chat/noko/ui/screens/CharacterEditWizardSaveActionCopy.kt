package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterAuthoringDraftStore
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.platform.NokoHaptics

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the same fields as CharacterEditWizardSaveAction and forwards them unchanged to
 * characterEditWizardSave, so both give the same save behaviour. Busy, error and wallpaperChosen
 * stay shared with the caller rather than copied.
 */
private class CharacterEditWizardSaveActionCopy(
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
     * Every call starts a new save with the captured values; repeat taps are not filtered here.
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
            store = store,
            draftId = draftId,
            onBack = onBack,
            genericError = genericError,
            wallpaperChosen = wallpaperChosen,
            persistedDraft = persistedDraft,
        )
    }
}
