package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Asks the server to end the stream with a usage chunk. */
@Serializable
data class StreamOptions(@SerialName("include_usage") val includeUsage: Boolean = true)

/** The new text of one stream choice. */
@Serializable
data class StreamDelta(
    val content: String? = null,
    val reasoning: String? = null,
)

/** An error reported inside the stream. */
@Serializable
data class StreamError(
    val message: String? = null,
    val code: String? = null,
)

/** Token counts reported at the end of a stream. */
@Serializable
data class UsageInfo(
    @SerialName("prompt_tokens") val promptTokens: Int = 0,
    @SerialName("completion_tokens") val completionTokens: Int = 0,
    @SerialName("cached_tokens") val cachedTokens: Int = 0,
)
