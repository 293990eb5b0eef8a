/*
 * Wraps requestBack and its twelve arguments in an object so a back handler can be passed as a
 * plain () -> Unit. The MutableState fields are held as references, so their current values are
 * seen each time the callback runs, not when it is built.
 */
package chat.noko.ui.screens

import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterAuthoringDraftStore
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterMediaDraft
import kotlinx.coroutines.CoroutineScope

private class RequestBackCallback(
    private val scope: CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val genericError: String,
    private val draft: CharacterDraft,
    private val media: CharacterMediaDraft,
    private val baseline: PersistedEditorBaseline,
    private val store: CharacterAuthoringDraftStore?,
    private val draftId: String,
    private val persistedDraft: CharacterAuthoringDraft?,
    private val wallpaperChosen: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    /**
     * Each call forwards the captured values in requestBack's parameter order, so any change to
     * that signature must be matched here.
     */
    override fun invoke() {
        requestBack(scope, busy, onBack, genericError, draft, media, baseline, store, draftId, persistedDraft, wallpaperChosen, error)
    }
}
