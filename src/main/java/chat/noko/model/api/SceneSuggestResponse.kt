/*
 * Holds the scene premises returned for a suggestion request.
 */
package chat.noko.model.api

import kotlinx.serialization.Serializable

/**
 * A payload without premises decodes to an empty list.
 */
@Serializable
data class SceneSuggestResponse(
    val premises: List<ScenePremise> = emptyList(),
)
