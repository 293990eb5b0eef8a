/*
 * Serializable top-level wrapper holding all characters bundled in one .nokc file.
 */
package chat.noko.model

import kotlinx.serialization.Serializable

@Serializable
data class NokcPayload(
    val characters: List<NokcCharacter>,
)
