package chat.noko.core.auth

import kotlinx.serialization.Serializable

/**
 * One device-link entry. Every field is optional on the wire and falls back
 * to its default when missing.
 */
@Serializable
public data class DeviceLinkInfo(
    val user_agent: String = "",
    val created_at: String = "",
    val status: String = "",
    val ip: String = "",
    val same_network: Boolean = false,
)
