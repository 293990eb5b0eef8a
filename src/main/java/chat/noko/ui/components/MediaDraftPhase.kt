/*
 * Serializable phases of a media draft; each constant serializes by its name.
 */
package chat.noko.ui.components

import kotlinx.serialization.Serializable

@Serializable
enum class MediaDraftPhase {
    RESTORING,
    EDITING,
    SAVING_METADATA,
    CLEANUP_PENDING,
    COMPLETE,
}
