package chat.noko.core.auth

import kotlinx.serialization.Serializable

/**
 * A report of a bad assistant reply: [model] is the assistant's model, [content] the reported
 * reply text and [reason] a free-text explanation.
 */
@Serializable
data class MessageReportRequest(
    val model: String,
    val content: String,
    val reason: String,
)
