/*
 * Serializable choice holding an optional delta and a "finish_reason" string.
 */
package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let JSON omitting either key still decode.
 */
@Serializable
data class StreamChoice(
    val delta: StreamDelta? = null,
    @SerialName("finish_reason") val finishReason: String? = null
)
