/*
 * In the given scope, launches a retry of pending media discards and sets the generic error when
 * the retry reports false.
 */
package chat.noko.ui.screens

import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.retryPendingDiscards
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RetryDiscardsOrError(
    private val media: CharacterMediaDraft,
    private val genericError: String,
    private val error: androidx.compose.runtime.MutableState<String?>,
) {
    operator fun invoke(scope: CoroutineScope) {
        // A true result leaves any existing error message as it was; it is not cleared.
        scope.launch { if (!retryPendingDiscards(media)) error.value = genericError }
    }
}
