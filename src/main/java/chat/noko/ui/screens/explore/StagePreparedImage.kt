package chat.noko.ui.screens.explore

import chat.noko.core.AvatarStorage
import chat.noko.core.StagedAsset
import chat.noko.model.CharacterImage

/**
 * Stages an image's bytes into the gallery. Returns the image rewritten
 * to point at the staged file, together with the staged asset.
 */
suspend fun stagePreparedImage(pair: Pair<CharacterImage, ByteArray>): Pair<CharacterImage, StagedAsset> {
    // The image id is passed to staging so the staged file is tied to this image; the returned
    // copy must use the staged file name, not the original.
    val (image, bytes) = pair
    val staged = AvatarStorage.stageGallery(bytes, image.id)
    return image.copy(fileName = staged.fileName) to staged
}
