package chat.noko.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One gallery image of an Explore card.
 */
@Serializable
data class ExploreGalleryImage(
    val name: String,
    val keywords: List<String> = emptyList(),
    @SerialName("when") val whenToUse: String = "",
    val url: String = "",
)
