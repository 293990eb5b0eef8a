/*
 * Defines a serializable image record; each instance built without an explicit id gets a fresh
 * random UUID string.
 */
package chat.noko.model

import kotlinx.serialization.Serializable
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@Serializable
data class CharacterImage @OptIn(ExperimentalUuidApi::class) constructor(
    val id: String = Uuid.random().toString(),
    val fileName: String,
    val name: String,
    val keywords: List<String> = emptyList(),
    val whenToUse: String = "",
    val url: String? = null,
)
