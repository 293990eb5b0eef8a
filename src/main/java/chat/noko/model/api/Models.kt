package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Answer of GET /models. */
@Serializable
data class ModelsResponse(val data: List<ModelInfo> = emptyList())

/** Price per token in USD, as decimal strings. */
@Serializable
data class ModelPricing(val prompt: String? = null, val completion: String? = null)

/** One model the endpoint offers. */
@Serializable
data class ModelInfo(
    val id: String,
    @SerialName("name") val displayName: String = id,
    @SerialName("context_length") val contextLength: Int? = null,
    val pricing: ModelPricing? = null,
    @SerialName("reserve_input_micros_per_mtok") val reserveInputMicrosPerMtok: Long? = null,
)
