package chat.noko.core

import kotlinx.serialization.Serializable

/**
 * What got cleaned up when a character was deleted.
 */
@Serializable
data class CharacterDeletionResult(
    /** True if the character's metadata was deleted. */
    val metadataDeleted: Boolean,
    /** True if cleaning up the character's leftover local data failed. */
    val cleanupFailed: Boolean,
)
