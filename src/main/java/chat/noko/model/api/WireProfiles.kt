package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The user's persona as sent with a request. */
@Serializable
data class WirePersona(
    val name: String,
    val description: String = "",
)

/** A character as sent with a request or a scene suggestion. */
@Serializable
data class WireCharacter(
    val id: String? = null,
    val name: String,
    val description: String = "",
    val personality: String = "",
    val scenario: String = "",
)

/** Reasoning switch for models that support it. */
@Serializable
data class ReasoningConfig(
    val enabled: Boolean = true,
    val effort: String? = null,
)

/** A character's custom modifier as sent with a request. */
@Serializable
data class WireCustomModifier(
    val tag: String,
    val instruction: String,
)

/** A gallery image the model may pick, by name. */
@Serializable
data class WireImageChoice(
    val name: String,
    val keywords: List<String> = emptyList(),
    @SerialName("when") val whenToUse: String = "",
)
