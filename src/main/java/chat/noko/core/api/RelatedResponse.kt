package chat.noko.core.api

import chat.noko.model.ExploreCardSummary
import kotlinx.serialization.Serializable

/**
 * Server-picked related cards for a chat reply.
 * A missing `cards` field decodes as an empty list.
 */
@Serializable
internal data class RelatedResponse(val cards: List<ExploreCardSummary> = emptyList())
