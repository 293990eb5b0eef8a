/*
 * Serializable entitlement: name is required, while a missing kind decodes as empty and a missing
 * expires_at as null.
 */
package chat.noko.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class WireEntitlement(
    val name: String,
    val kind: String = "",
    val expires_at: String? = null,
)
