/*
 * Cancels the media draft before persistence, then retries pending discards and returns whether
 * that retry succeeded.
 */
package chat.noko.ui.screens.explore

import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.retryPendingDiscards

internal suspend fun discardPendingMedia(media: CharacterMediaDraft): Boolean {
    media.cancelBeforePersistence()
    return retryPendingDiscards(media)
}
