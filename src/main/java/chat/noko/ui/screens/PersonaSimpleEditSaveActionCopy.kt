/*
 * Turns a call to personaSimpleEditSave with fixed arguments into a function value of type () ->
 * Unit. The name, description, busy and error holders are passed as MutableState objects, so the
 * save works on live state rather than on copies of their values.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.platform.NokoHaptics

import kotlinx.coroutines.CoroutineScope

/**
 * File-private; it carries no state of its own beyond the captured arguments.
 */
private class PersonaSimpleEditSaveActionCopy(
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
    override fun invoke() {
        // Every argument is forwarded unchanged under the same name on each invocation.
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
