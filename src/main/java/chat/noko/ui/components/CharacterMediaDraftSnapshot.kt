/*
 * Holds a character's media draft state as one serializable value: avatar, wallpaper and gallery
 * ownership, staged and borrowed assets kept in separate lists, wipe failure strings, and a draft
 * phase.
 */
package chat.noko.ui.components

import chat.noko.core.BorrowedAsset
import chat.noko.core.StagedAsset
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input with any key missing,
 * and phase then starts at RESTORING; metadataIntentFileNames is nullable, so null stays distinct
 * from an empty set.
 */
@Serializable
data class CharacterMediaDraftSnapshot(
    val avatar: MediaOwnership? = null,
    val wallpaper: MediaOwnership? = null,
    val gallery: List<GalleryMediaOwnership> = emptyList(),
    val pendingDiscards: List<StagedAsset> = emptyList(),
    val deferredBorrowedDeletes: List<BorrowedAsset> = emptyList(),
    val postPersistenceStages: List<StagedAsset> = emptyList(),
    val postPersistenceBorrowed: List<BorrowedAsset> = emptyList(),
    val wipeFailures: List<String> = emptyList(),
    val metadataIntentFileNames: Set<String>? = null,
    val phase: MediaDraftPhase = MediaDraftPhase.RESTORING,
)
