/*
 * Hands the staged assets of image-and-asset pairs to discardStages.
 */
package chat.noko.ui.screens.explore

import chat.noko.core.StagedAsset
import chat.noko.model.CharacterImage
import chat.noko.ui.components.CharacterMediaDraft

/**
 * Discards the staged files of [items].
 */
suspend fun discardStagedItems(
    media: CharacterMediaDraft,
    items: Collection<Pair<CharacterImage, StagedAsset>>,
) {
    // Only each pair's StagedAsset is passed on, in the collection's iteration order; the images
    // are dropped.
    discardStages(media, items.map { it.second }, true)
}
