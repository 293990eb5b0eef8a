package chat.noko.model.api

import kotlinx.serialization.Serializable

/** One turn of the request history: role "system", "user" or "assistant". */
@Serializable
data class ChatRequestMessage(val role: String, val content: String)
