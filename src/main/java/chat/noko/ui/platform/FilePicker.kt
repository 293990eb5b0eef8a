/*
 * Picks and saves files on desktop. Every public call goes through choose, which switches to the
 * Swing thread and shows a modal FileDialog owned by the main window. choose returns the chosen
 * directory and name as a File, or null on cancel. Reading and writing the bytes then happen on
 * Dispatchers.IO. Extension filters are lowercased, so matching ignores case. rememberFilePicker
 * keeps one instance per composition.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import chat.noko.core.platform.desktopIsWindows
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/** A file the user picked, with its contents. */
class PickedFile(val bytes: ByteArray)

/**
 * Opens the desktop file dialog (AWT [FileDialog]) over the main window to pick an image, pick a
 * file, or save bytes to a file. A cancelled dialog yields null / saves nothing.
 */
open class FilePicker {
    open suspend fun pickImage(): ByteArray? =
        choose(FileDialog.LOAD, null, IMAGE_EXTENSIONS)?.let { readBytes(it) }

    open suspend fun pickFile(exts: List<String>): PickedFile? =
        choose(FileDialog.LOAD, null, exts)?.let { PickedFile(readBytes(it)) }

    open suspend fun saveFile(name: String, bytes: ByteArray) {
        // Saving passes no extension filter, and the suggested name prefills the dialog's file
        // field. A cancel returns before anything is written.
        val target = choose(FileDialog.SAVE, name, emptyList()) ?: return
        withContext(Dispatchers.IO) { target.writeBytes(bytes) }
    }

    private suspend fun readBytes(file: File): ByteArray = withContext(Dispatchers.IO) { file.readBytes() }

    /** Shows the modal dialog on the AWT thread and returns the chosen file, or null if cancelled. */
    private suspend fun choose(mode: Int, suggestedName: String?, exts: List<String>): File? =
        withContext(Dispatchers.Swing) {
            // If no window is held, or it is not a Frame, the safe cast gives null and the dialog
            // has no owner.
            val dialog = FileDialog(DesktopWindowHolder.window as? Frame, null, mode)
            if (exts.isNotEmpty()) {
                val lower = exts.map { it.lowercase() }
                // Only the text after the last dot is compared. With "png" allowed, "photo.PNG"
                // passes, but a name without a dot yields "" and is hidden.
                dialog.setFilenameFilter { _, n -> n.substringAfterLast('.', "").lowercase() in lower }
                // Windows ignores the filter and reads a wildcard pattern from the file field.
                if (desktopIsWindows) dialog.file = lower.joinToString(";") { "*.$it" }
            }
            // This runs after the Windows wildcard, so a suggested name replaces the pattern.
            if (suggestedName != null) dialog.file = suggestedName
            // Showing a modal dialog blocks until it closes, so directory and file are read after
            // the user has chosen or cancelled.
            dialog.isVisible = true
            val dir = dialog.directory
            val file = dialog.file
            dialog.dispose()
            // A cancel leaves file null; both parts are needed to build the path.
            if (dir == null || file == null) null else File(dir, file)
        }

    private companion object {
        /**
         * Used by pickImage; these are compared in lowercase like any other filter.
         */
        val IMAGE_EXTENSIONS = listOf("png", "jpg", "jpeg", "webp", "gif", "bmp")
    }
}

@Composable
fun rememberFilePicker(): FilePicker = remember { FilePicker() }
