/*
 * Retries the media draft's pending discards and, if that retry reports failure, shows the given
 * generic error message.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState

import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.retryPendingDiscards

internal suspend fun checkPendingDiscards(
    media: CharacterMediaDraft,
    genericError: String,
    error: MutableState<String?>
) {
    if (!retryPendingDiscards(media)) error.value = genericError
}
