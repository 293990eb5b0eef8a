/*
 * Holds one explore card summary, decoded by kotlinx.serialization, with snake_case keys mapped to
 * properties.
 */
package chat.noko.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name have no default, so input lacking either fails to decode, while other absent
 * fields take their defaults.
 */
@Serializable
data class ExploreCardSummary(
    val id: String,
    @SerialName("creator_id") val creatorId: String = "",
    val name: String,
    val tagline: String = "",
    val greeting: String = "",
    val tags: List<String> = emptyList(),
    val avatar: ExploreAvatar = ExploreAvatar(),
    val downloads: Long = 0,
    val likes: Long = 0,
    @SerialName("created_at") val createdAt: String = "",
)
