package chat.noko.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * System-gallery image submission. `when` is a Kotlin keyword, so the property
 * is bound to the JSON key `when` via @SerialName.
 */
@Serializable
data class SubmitGalleryImage(
    val name: String,
    val keywords: List<String> = emptyList(),
    @SerialName("when") val whenToUse: String = "",
)
