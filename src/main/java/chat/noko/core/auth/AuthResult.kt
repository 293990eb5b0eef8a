/*
 * Bundles an AuthUser and its TokenBundle into one serializable value.
 */
package chat.noko.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthResult(
    val user: AuthUser,
    val tokens: TokenBundle,
)
