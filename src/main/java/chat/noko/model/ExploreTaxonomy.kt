/*
 * Serializable shapes for Explore card avatars and the tag tree. Every field except the ids has a
 * default, so partial JSON still decodes.
 */
package chat.noko.model

import kotlinx.serialization.Serializable

/** Image URLs of an Explore card's avatar; any may be missing. */
@Serializable
data class ExploreAvatar(
    val thumb: String = "",
    val full: String = "",
)

/** The Explore tag tree: categories, each with its tags. */
@Serializable
data class ExploreTaxonomy(
    val categories: List<ExploreTagCategory> = emptyList(),
)

/**
 * A category must carry an id; its tags default to an empty list.
 */
@Serializable
data class ExploreTagCategory(
    val id: String,
    val title: String = "",
    val tags: List<ExploreTag> = emptyList(),
)

@Serializable
data class ExploreTag(
    val id: String,
    val label: String = "",
)
