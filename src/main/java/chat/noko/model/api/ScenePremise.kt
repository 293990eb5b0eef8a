/*
 * Serializable pair in which premise has no default and must be present when decoding, while title
 * may be omitted.
 */
package chat.noko.model.api

import kotlinx.serialization.Serializable

@Serializable
data class ScenePremise(
    val title: String = "",
    val premise: String,
)
