package chat.noko.ui.components

import kotlinx.serialization.Serializable

/**
 * Report of media entries found missing during reconciliation.
 */
@Serializable
data class MediaReconcileResult(
    val avatarMissing: Boolean = false,
    val wallpaperMissing: Boolean = false,
    val missingGalleryIds: List<String> = emptyList(),
)
