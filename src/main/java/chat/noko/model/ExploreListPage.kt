package chat.noko.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of Explore cards. `next_cursor` is the cursor for fetching
 * the following page.
 */
@Serializable
data class ExploreListPage(
    val cards: List<ExploreCardSummary> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String = "",
)
