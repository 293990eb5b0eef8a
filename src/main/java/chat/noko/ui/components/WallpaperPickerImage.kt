/*
 * Picks an image, resizes it and passes the bytes on; busy is cleared even when picking is
 * cancelled or fails.
 */
package chat.noko.ui.components

import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.resizeImageBytes

@Suppress("ReturnCount")
internal suspend fun pickWallpaperImage(picker: FilePicker, onPicked: suspend (ByteArray) -> Unit, setBusy: (Boolean) -> Unit) {
    try {
        val image = picker.pickImage() ?: return
        val processed = resizeImageBytes(image)
        onPicked(processed)
    } finally {
        setBusy(false)
    }
}
