/*
 * Pairs a media id with its ownership, serializable through kotlinx.serialization.
 */
package chat.noko.ui.components

import kotlinx.serialization.Serializable

/**
 * MediaOwnership must also be serializable for this class to compile.
 */
@Serializable
data class GalleryMediaOwnership(
    val id: String,
    val ownership: MediaOwnership
)
