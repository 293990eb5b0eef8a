/*
 * Serializable shapes for the Explore submission endpoints: the user's own cards with their review
 * state, the list that wraps them, the answer to a submission and the body of a report.
 */
package chat.noko.core.api

import chat.noko.model.ExploreAvatar
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One of the user's own submissions; [status] is one of the MINE_STATUS_* values. */
@Serializable
data class MineCard(
    val id: String,
    val name: String = "",
    val status: String = MINE_STATUS_PENDING,
    @SerialName("rejection_reason") val rejectionReason: String = "",
    val avatar: ExploreAvatar = ExploreAvatar(),
)

/**
 * Wraps the user's cards; a body without a cards key decodes as an empty list.
 */
@Serializable
internal data class MineListResponse(val cards: List<MineCard> = emptyList())

/** Answer of a submission: the new card's id and its review status. */
@Serializable
data class SubmitResponse(val id: String = "", val status: String = "")

/** Body of a card report. */
@Serializable
internal data class ReportRequest(val reason: String)
