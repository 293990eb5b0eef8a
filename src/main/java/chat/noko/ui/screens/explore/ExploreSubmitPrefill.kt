/*
 * Prefills the Explore submit flow from an existing persona entry. It reads the portrait and
 * wallpaper bytes, wraps the gallery images in an editing media snapshot, and passes everything to
 * acceptSource as a local source. The generation is checked after each read so that stale results
 * are dropped.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState

import chat.noko.core.AssetKind
import chat.noko.core.AvatarStorage
import chat.noko.core.borrowedAssetForExisting
import chat.noko.model.PersonaEntry
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.CharacterMediaDraftSnapshot
import chat.noko.ui.components.GalleryMediaOwnership
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.MediaOwnership
import chat.noko.ui.components.toDraftSnapshot

/**
 * Returns early, leaving every state untouched, whenever sourceGeneration stops reporting
 * generation as current.
 */
internal suspend fun prefillExploreSubmit(
    entry: PersonaEntry,
    sourceGeneration: ExploreSourceGeneration,
    generation: Int,
    genericError: String,
    media: CharacterMediaDraft,
    importError: MutableState<String?>,
    draft: CharacterDraft,
    masterBytes: MutableState<ByteArray?>,
    wallpaperBytes: MutableState<ByteArray?>,
    fromLocal: MutableState<Boolean>,
    step: MutableState<Int>,
    pickerOpen: MutableState<Boolean>,
    sourceChosen: MutableState<Boolean>,
) {
    // Null when the entry has no avatar file name, so the portrait passed on is null too.
    val avatarBytes = entry.avatarFileName?.let { AvatarStorage.readBytes(it) }
    // Checked after each read, because time passes during the read and a newer source may have
    // taken over.
    if (!sourceGeneration.isCurrent(generation)) return
    val wallpaperImported = entry.wallpaperFileName?.let { AvatarStorage.readBytes(it) }
    if (!sourceGeneration.isCurrent(generation)) return
    // Gallery images are borrowed existing assets keyed by image id, not new copies, so no pending
    // gallery writes are passed.
    val mediaSnapshot = CharacterMediaDraftSnapshot(
        gallery = entry.gallery.map { image ->
            GalleryMediaOwnership(
                id = image.id,
                ownership = MediaOwnership.Borrowed(
                    borrowedAssetForExisting(AssetKind.GALLERY, image.id, image.fileName),
                ),
            )
        },
        phase = MediaDraftPhase.EDITING,
    )
    // The portrait and wallpaper may each be null here.
    acceptSource(
        sourceGeneration = sourceGeneration,
        genericError = genericError,
        media = media,
        importError = importError,
        draft = draft,
        masterBytes = masterBytes,
        wallpaperBytes = wallpaperBytes,
        fromLocal = fromLocal,
        step = step,
        pickerOpen = pickerOpen,
        sourceChosen = sourceChosen,
        generation = generation,
        draftSnapshot = entry.toDraftSnapshot(),
        mediaSnapshot = mediaSnapshot,
        portrait = avatarBytes,
        wallpaper = wallpaperImported,
        fromLocalSource = true,
        pendingGalleryWrites = emptyList(),
    )
}
