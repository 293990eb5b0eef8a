package chat.noko.core.auth

import kotlinx.serialization.Serializable

/** Codes and verification URL for starting a bridge sign-in. */
@Serializable
data class BridgeAuthStart(
    val device_code: String,
    val user_code: String,
    val url: String,
    val expires_in: Int = 300,
    val interval: Int = 2,
)
