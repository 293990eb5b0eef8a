package chat.noko.core.auth

import kotlinx.serialization.Serializable

/** Result of polling a device-code login; [user] and [tokens] are present once it is approved. */
@Serializable
data class DevicePollResult(
    val status: String,
    val user: AuthUser? = null,
    val tokens: TokenBundle? = null,
    /** Seconds to wait before polling again. */
    val interval: Int = 2,
)
