/*
 * Serializable shape of one stream chunk, holding a list of choices plus an optional error, usage,
 * guard and truncation signal.
 */
package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a chunk that omits any key still decodes.
 */
@Serializable
data class StreamChunk(
    val choices: List<StreamChoice> = emptyList(),
    val error: StreamError? = null,
    val usage: UsageInfo? = null,
    @SerialName("noko_guard") val nokoGuard: GuardSignal? = null,
    @SerialName("noko_truncated") val nokoTruncated: TruncationSignal? = null,
)
