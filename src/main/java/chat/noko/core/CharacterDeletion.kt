/*
 * Deletes a persona's metadata and, only if that succeeds, removes its avatar, wallpaper and
 * gallery files and, for characters, its chats. Each cleanup step catches exceptions and folds any
 * failure into one cleanupFailed flag, so the result separates nothing deleted from deleted with
 * possible leftovers.
 */
package chat.noko.core

import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun deleteCharacterTransaction(
    entry: PersonaEntry,
    deleteMetadata: suspend (String) -> EntryWriteResult,
    cleanupMedia: suspend (BorrowedAsset) -> SecureDeleteResult,
    deleteChats: suspend (String) -> Unit,
    isMediaReferenced: (String) -> Boolean = { false }
): CharacterDeletionResult {
    // Any result other than SUCCESS stops here before media or chats are touched, so a failed
    // metadata delete leaves everything in place.
    if (deleteMetadata(entry.id) != EntryWriteResult.SUCCESS) {
        return CharacterDeletionResult(metadataDeleted = false, cleanupFailed = false)
    }

    // Once the metadata is gone, cleanup runs to completion even if the caller is cancelled.
    return withContext(NonCancellable) {
        var cleanupFailed = false
        val assets = buildList {
            fun addExisting(kind: AssetKind, ownerId: String, fileName: String) {
                // A file that cannot be resolved is skipped but flagged, and the remaining assets
                // are still collected.
                runCatching { borrowedAssetForExisting(kind, ownerId, fileName) }
                    .onSuccess(::add)
                    .onFailure { cleanupFailed = true }
            }
            entry.avatarFileName?.let { addExisting(AssetKind.AVATAR, entry.id, it) }
            entry.wallpaperFileName?.let { addExisting(AssetKind.WALLPAPER, entry.id, it) }
            entry.gallery.forEach { image -> addExisting(AssetKind.GALLERY, image.id, image.fileName) }
        }
            .distinctBy { it.fileName }
            .filterNot { isMediaReferenced(it.fileName) }
        // Assets sharing a file name were collapsed and still-referenced files dropped above; an
        // exception from cleanupMedia counts as FILE_REMAINS.
        assets.forEach { asset ->
            when (runCatching { cleanupMedia(asset) }.getOrDefault(SecureDeleteResult.FILE_REMAINS)) {
                SecureDeleteResult.FILE_REMAINS,
                SecureDeleteResult.DELETED_WITH_WIPE_FAILURE -> cleanupFailed = true
                else -> Unit
            }
        }
        if (entry.type == PersonaType.CHARACTER) {
            runCatching { deleteChats(entry.id) }.onFailure { cleanupFailed = true }
        }
        CharacterDeletionResult(metadataDeleted = true, cleanupFailed = cleanupFailed)
    }
}
