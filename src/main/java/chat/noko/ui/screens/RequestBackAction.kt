/*
 * Wraps a back request as a plain () -> Unit that carries the scope, flags, job, messages and
 * state needed to handle it.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.ui.components.CharacterMediaDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class RequestBackAction(
    private val scope: CoroutineScope,
    private val exitInProgress: MutableState<Boolean>,
    private val cleanupMedia: CharacterMediaDraft,
    private val onBack: () -> Unit,
    private val genericErrorMsg: String,
    private val importJob: MutableState<Job?>,
    private val errorMessage: MutableState<String?>,
    private val state: MutableState<ImportState>,
) : () -> Unit {
    override fun invoke() {
        // Adds no logic; every captured value goes unchanged to characterImportContentRequestBack,
        // which does the handling.
        characterImportContentRequestBack(scope, exitInProgress, cleanupMedia, onBack, genericErrorMsg, importJob, errorMessage, state)
    }
}
