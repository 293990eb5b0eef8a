/*
 * Stages the picked wallpaper bytes under the draft id, swaps them into the media draft and marks
 * a wallpaper as chosen, then retries pending discards. A false retry or any failure other than
 * cancellation sets the generic error.
 */
package chat.noko.ui.screens

import chat.noko.core.AvatarStorage
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.retryPendingDiscards
import java.util.concurrent.CancellationException

internal class CharacterWallpaperStaging(
    private val draftId: String,
    private val media: CharacterMediaDraft,
    private val genericError: String,
    private val wallpaperChosen: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
) {
    suspend operator fun invoke(bytes: ByteArray) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        runCatching {
            val staged = AvatarStorage.stageWallpaper(bytes, draftId)
            media.replaceWallpaper(staged)
            wallpaperChosen.value = true
            // The new wallpaper stays in place even when this retry returns false; only the error
            // message is set.
            if (!retryPendingDiscards(media)) error.value = genericError
        }.onFailure { if (it is CancellationException) throw it else error.value = genericError }
    }
}
