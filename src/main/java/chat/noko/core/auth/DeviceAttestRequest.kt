package chat.noko.core.auth

import kotlinx.serialization.Serializable

/**
 * Device-attest request body.
 */
@Serializable
public data class DeviceAttestRequest(
    /** Attestation chain entries, sent as a list of strings. */
    val chain: List<String>,
)
