package chat.noko.model.api

import kotlinx.serialization.Serializable

/**
 * A cast + vibe to get scene premises for.
 */
@Serializable
data class SceneSuggestRequest(
    val cast: List<WireCharacter>,
    val vibe: String,
)
