/*
 * Serializable holder for two optional strings, code and label; either may be omitted and then
 * stays null.
 */
package chat.noko.model.api

import kotlinx.serialization.Serializable

@Serializable
data class GuardSignal(
    val code: String? = null,
    val label: String? = null,
)
