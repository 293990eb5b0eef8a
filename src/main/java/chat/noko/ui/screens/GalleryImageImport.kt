/*
 * Launches a coroutine that picks one gallery image, resizes it and stages it under a new image's
 * id. It then records the staged file as media ownership and appends the image to the draft
 * gallery. A null pick ends quietly; failures other than cancellation set the generic error.
 */
package chat.noko.ui.screens

import chat.noko.core.AvatarStorage
import chat.noko.model.CharacterImage
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.MediaOwnership
import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.resizeImageBytes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GalleryImageImport(
    private val galleryPicker: FilePicker,
    private val media: CharacterMediaDraft,
    private val draft: CharacterDraft,
    private val genericError: String,
    private val error: androidx.compose.runtime.MutableState<String?>,
) {
    operator fun invoke(scope: CoroutineScope) {
        scope.launch {
            // Null bytes from the picker return without touching the error state.
            val bytes = galleryPicker.pickImage() ?: return@launch
            // The image is built before staging so its id can key the staged file. Its fileName is
            // filled in from the staged result afterwards.
            val image = CharacterImage(fileName = "", name = "")
            runCatching {
                val resized = resizeImageBytes(bytes)
                val staged = AvatarStorage.stageGallery(resized, image.id)
                media.addGallery(image.id, MediaOwnership.Staged(staged))
                draft.gallery.add(image.copy(fileName = staged.fileName))
            }.onFailure {
                // Any failure after staging leaves earlier steps as they were. Examples are a
                // staged file with no ownership entry, or an ownership entry with no gallery item.
                if (it is CancellationException) throw it else error.value = genericError
            }
        }
    }
}
