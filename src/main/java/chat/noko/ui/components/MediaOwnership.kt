package chat.noko.ui.components

import chat.noko.core.BorrowedAsset
import chat.noko.core.StagedAsset
import kotlinx.serialization.Serializable

/**
 * Ownership state of a media item: either a [Staged] asset or a [Borrowed] asset.
 */
@Serializable
sealed interface MediaOwnership {
    /** Wraps a [StagedAsset]. */
    @Serializable data class Staged(val asset: StagedAsset) : MediaOwnership

    /** Wraps a [BorrowedAsset]. */
    @Serializable data class Borrowed(val asset: BorrowedAsset) : MediaOwnership
}
