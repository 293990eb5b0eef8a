/*
 * Describes optional reply modifiers that kotlinx.serialization reads and writes.
 */
package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so objects missing keys still decode; replyLength maps to
 * "reply_length".
 */
@Serializable
data class WireModifiers(
    @SerialName("reply_length") val replyLength: String? = null,
    val custom: List<WireCustomModifier>? = null,
    val images: List<WireImageChoice>? = null,
    val reasoning: Boolean? = null,
)
