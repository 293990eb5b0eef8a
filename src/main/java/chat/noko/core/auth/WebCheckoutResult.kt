/*
 * Serializable holder for a single URL string, decoded via kotlinx.serialization.
 */
package chat.noko.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class WebCheckoutResult(val url: String)
