/*
 * Imports one character from a user-picked PNG or JSON file and turns it into a new explore
 * source. The flow picks a file, checks that the source generation is still current, decodes off
 * the main thread, and reports each failure as a message in importError. It then shrinks the
 * avatar and gallery images, builds draft and media snapshots, and passes them to acceptSource.
 * Gallery images are staged through prepareSourceItems, which is given discardStagedItems as its
 * discard callback, and the staged handles go on as pending gallery writes.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState
import chat.noko.core.CharacterCodec
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterDraftSnapshot
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.CharacterMediaDraftSnapshot
import chat.noko.ui.components.GalleryMediaOwnership
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.MediaOwnership
import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.resizeImageBytes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens a picker filtered to `.png` and `.json`, imports the first character
 * from the chosen file and hands it on as the new source.
 */
internal suspend fun importFromFile(
    picker: FilePicker,
    sourceGeneration: ExploreSourceGeneration,
    generation: Int,
    unrecognizedMsg: String,
    genericError: String,
    importError: androidx.compose.runtime.MutableState<String?>,
    media: CharacterMediaDraft,
    draft: CharacterDraft,
    masterBytes: androidx.compose.runtime.MutableState<ByteArray?>,
    wallpaperBytes: androidx.compose.runtime.MutableState<ByteArray?>,
    fromLocal: androidx.compose.runtime.MutableState<Boolean>,
    step: androidx.compose.runtime.MutableState<Int>,
    pickerOpen: androidx.compose.runtime.MutableState<Boolean>,
    sourceChosen: androidx.compose.runtime.MutableState<Boolean>,
) {
    // When pickFile yields null, the function returns without touching any state or error.
    val picked = picker.pickFile(listOf("png", "json")) ?: return
    // If the generation is no longer current, for example because another source was chosen while
    // the picker was open, the picked file is dropped.
    if (!sourceGeneration.isCurrent(generation)) return

    // Decode off the main thread.
    val result = withContext(Dispatchers.Default) {
        importPickedFile(picked, unrecognizedMsg)
    }
    val success = when (result) {
        is CharacterCodec.ImportResult.Success -> result
        is CharacterCodec.ImportResult.Error -> {
            // The codec's own error message is shown as it is.
            importError.setImportError(result.message); return
        }
        CharacterCodec.ImportResult.WrongPassphrase -> {
            // A passphrase failure is shown with the same unrecognized-file text.
            importError.setImportError(unrecognizedMsg); return
        }
    }

    // Only the first character is used, so any further characters in the file are ignored, and an
    // empty list counts as unrecognized.
    val ch = success.characters.firstOrNull()
    if (ch == null) {
        importError.setImportError(unrecognizedMsg); return
    }

    // Resize the decoded avatar; re-encode it smaller if it still exceeds 4 MB.
    val resized: ByteArray? = try {
        ch.avatarBytes?.let { raw ->
            val compressed = resizeImageBytes(raw, quality = 85)
            // For example, a 5,000,000-byte result at quality 85 gets a second pass with 1024 and
            // quality 70, while a 3,000,000-byte result is kept.
            if (compressed.size > 4_000_000) resizeImageBytes(compressed, 1024, 70) else compressed
        }
    } catch (t: CancellationException) {
        // Cancellation is rethrown so that it ends the coroutine instead of showing up as an
        // import error.
        throw t
    } catch (e: Throwable) {
        importError.setImportError(genericError)
        return
    }

    // Pair each gallery entry with its decoded bytes; entries without bytes are dropped.
    val inputs = ch.gallery.take(ch.galleryBytes.size).mapIndexed { index, image ->
        image to ch.galleryBytes[index]
    }
    // Because of take(galleryBytes.size), 5 gallery entries with 3 byte arrays keep only the first
    // 3 pairs. Each image is resized at quality 82 and gets a second pass with 1280 and 72 above
    // 4,000,000 bytes.
    val preparedGallery = prepareSourceItems(
        inputs,
        { (image, bytes) ->
            stagePreparedImage(
                image to resizeImageBytes(bytes, quality = 82).let { resizedBytes ->
                    if (resizedBytes.size > 4_000_000) resizeImageBytes(resizedBytes, 1280, 72) else resizedBytes
                },
            )
        },
        { items -> discardStagedItems(media, items) },
    )
    // A null result means gallery preparation failed, so nothing is handed on.
    if (preparedGallery == null) {
        importError.setImportError(genericError)
        return
    }
    val gallery = preparedGallery.map { it.first }
    // gallery and incomingStages share the same index order, and initialMedia relies on that when
    // it pairs each image id with incomingStages[index].
    val incomingStages = preparedGallery.map { it.second }
    val snapshot = CharacterDraftSnapshot(
        name = ch.name,
        description = ch.description,
        personality = ch.personality,
        scenario = ch.scenario,
        greeting = ch.greetingMessage.orEmpty(),
        exampleDialogue = ch.exampleDialogue.orEmpty(),
        altGreetings = ch.alternateGreetings,
        customModifiers = ch.customModifiers,
        gallery = gallery,
    )
    val initialMedia = CharacterMediaDraftSnapshot(
        gallery = gallery.mapIndexed { index, image ->
            GalleryMediaOwnership(
                image.id,
                MediaOwnership.Staged(incomingStages[index]),
            )
        },
        phase = MediaDraftPhase.EDITING,
    )
    // A file import supplies no wallpaper and is not marked as a local source. portrait is null
    // when the character has no avatar bytes.
    acceptSource(
        sourceGeneration = sourceGeneration,
        genericError = genericError,
        generation = generation,
        media = media,
        importError = importError,
        draft = draft,
        masterBytes = masterBytes,
        wallpaperBytes = wallpaperBytes,
        fromLocal = fromLocal,
        step = step,
        pickerOpen = pickerOpen,
        sourceChosen = sourceChosen,
        draftSnapshot = snapshot,
        mediaSnapshot = initialMedia,
        portrait = resized,
        wallpaper = null,
        fromLocalSource = false,
        pendingGalleryWrites = incomingStages,
    )
}

private fun MutableState<String?>.setImportError(value: String?) {
    this.value = value
}
