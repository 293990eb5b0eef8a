/*
 * Pairs a tag string with its text as one value.
 */
package chat.noko.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization can encode and decode both properties.
 */
@Serializable
data class MessageBlock(val tag: String, val text: String)
