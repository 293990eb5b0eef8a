/*
 * Picks an image, resizes it, stages it in avatar storage, registers it with the media draft, then
 * appends it to the shown gallery.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import chat.noko.core.AvatarStorage
import chat.noko.model.CharacterImage
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.MediaOwnership
import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.resizeImageBytes

import java.util.concurrent.CancellationException

internal suspend fun importGalleryImage(
    picker: FilePicker,
    media: CharacterMediaDraft,
    gallery: SnapshotStateList<CharacterImage>,
    genericError: String,
    error: MutableState<String?>
) {
    // A cancelled pick returns quietly and leaves the error state untouched.
    val bytes = picker.pickImage() ?: return
    // The id exists before staging, so storage and draft share it; the file name comes from
    // staging.
    val image = CharacterImage(fileName = "", name = "")
    try {
        val resized = resizeImageBytes(bytes)
        val staged = AvatarStorage.stageGallery(resized, image.id)
        media.addGallery(image.id, MediaOwnership.Staged(staged))
        gallery += image.copy(fileName = staged.fileName)
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Throwable) {
        error.value = genericError
    }
}
