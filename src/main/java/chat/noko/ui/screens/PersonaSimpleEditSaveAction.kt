/*
 * Captures everything personaSimpleEditSave needs and exposes it as a () -> Unit, so the save can
 * be passed wherever a no-argument callback is expected. Name and description are handed over as
 * their MutableState holders, not snapshots of their text.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.platform.NokoHaptics

import kotlinx.coroutines.CoroutineScope

/**
 * Private to this file, so only code here can build it; it holds nothing beyond the captured
 * arguments.
 */
private class PersonaSimpleEditSaveAction(
    private val media: CharacterMediaDraft,
    private val haptics: NokoHaptics,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val error: MutableState<String?>,
    private val baseline: PersistedEditorBaseline,
    private val onBack: () -> Unit,
    private val genericError: String,
    private val draftId: String,
    private val description: MutableState<String>,
) : () -> Unit {
    /**
     * Each call forwards every field under the same parameter name.
     */
    override fun invoke() {
        personaSimpleEditSave(
        media = media,
        haptics = haptics,
        scope = scope,
        busy = busy,
        name = name,
        error = error,
        baseline = baseline,
        onBack = onBack,
        genericError = genericError,
        draftId = draftId,
        description = description,
    )
    }
}
