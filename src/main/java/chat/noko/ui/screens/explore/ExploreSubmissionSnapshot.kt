/*
 * Holds a serializable record of one explore submission: the character draft, its tags, gallery
 * ids and local-copy choice.
 */
package chat.noko.ui.screens.explore

import chat.noko.ui.components.CharacterDraftSnapshot
import kotlinx.serialization.Serializable

/**
 * The kotlinx plugin needs every property type, including CharacterDraftSnapshot, to be
 * serializable.
 */
@Serializable
internal data class ExploreSubmissionSnapshot(
    val localCopyRequested: Boolean,
    val localCopyId: String,
    val draft: CharacterDraftSnapshot,
    val tags: List<String>,
    val galleryIds: List<String>
)
