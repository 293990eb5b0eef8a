package chat.noko.core.auth

import chat.noko.core.api.classifyNetworkException
import chat.noko.core.api.resource
import chat.noko.core.api.resourceForCode
import chat.noko.core.api.unknownErrorText
import chat.noko.model.nokoJson
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.error_auth
import kotlinx.serialization.json.Json
import org.jetbrains.compose.resources.getString

/**
 * Serialization goes through the shared nokoJson instance so auth payloads use the same
 * configuration as the other API models.
 */
private val json: Json = nokoJson

// Device-pairing approval status strings.
const val DEVICE_STATUS_PENDING = "pending"
const val DEVICE_STATUS_APPROVED = "approved"
const val DEVICE_STATUS_DENIED = "denied"
const val DEVICE_STATUS_EXPIRED = "expired"

// Structured BE code first via its resource, else plain network class, else the raw
// message (first 200 chars, if not blank) — then unknownErrorText.
suspend fun humanizeAuthException(e: Throwable): String {
    if (e is AuthException) {
        // A known error code wins over the server message, so the text comes from localized
        // resources; an unknown code falls through to the message.
        resourceForCode(e.errorCode)?.let { return getString(it) }
        return e.message ?: getString(Res.string.error_auth)
    }
    classifyNetworkException(e)?.let { return getString(resource(it)) }
    // Blank or missing messages are skipped so the user never sees an empty error.
    e.message?.take(200)?.takeIf { it.isNotBlank() }?.let { return it }
    return unknownErrorText(e)
}
