/*
 * Serializable folder record whose id defaults to a fresh random UUID string.
 */
package chat.noko.model

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@OptIn(ExperimentalUuidApi::class)
@Serializable
data class ChatFolder(
    val id: String = Uuid.random().toString(),
    val name: String,
)
