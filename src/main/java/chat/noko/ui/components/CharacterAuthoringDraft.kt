package chat.noko.ui.components

import kotlinx.serialization.Serializable

/**
 * An unfinished character kept on this device by [CharacterAuthoringDraftStore]: its fields, its
 * media ownership, where it came from and when it was started and last saved.
 */
@Serializable
data class CharacterAuthoringDraft(
    val id: String,
    val snapshot: CharacterDraftSnapshot,
    val media: CharacterMediaDraftSnapshot,
    val createdAt: Long,
    val origin: String,
    val enableWallpapers: Boolean,
    val updatedAt: Long,
)
