// Stands in for the platform passkey authenticator that the app's backend ceremonies talk to: it
// answers the stand-in backend's creation and request options with a credential naming the
// challenge. It keeps the credentials it created, like a device would.
package chat.noko.stubs

import chat.noko.core.auth.PasskeyCeremony
import chat.noko.core.auth.PasskeyResult
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class StubAuthenticator : PasskeyCeremony {
    private val credentials = mutableListOf<String>()

    override suspend fun get(optionsJson: String): PasskeyResult {
        // Returns the newest credential and ignores rpId and allowCredentials, unlike WebAuthn,
        // which offers only matching credentials.
        val id = credentials.lastOrNull() ?: return PasskeyResult.Failure("No passkey on this device")
        return PasskeyResult.Success(credential(id, "webauthn.get", optionsJson))
    }

    override suspend fun create(optionsJson: String): PasskeyResult {
        val id = "cred-" + (credentials.size + 1) + "-" + System.nanoTime()
        credentials += id
        return PasskeyResult.Success(credential(id, "webauthn.create", optionsJson))
    }

    private fun credential(id: String, type: String, optionsJson: String): String {
        val challenge = Json.parseToJsonElement(optionsJson).jsonObject.s("challenge") ?: ""
        val client = buildJsonObject { put("type", type); put("challenge", challenge); put("origin", "http://localhost") }
        return buildJsonObject {
            put("id", id)
            put("type", "public-key")
            put("response", buildJsonObject {
                // Only clientDataJSON is sent, while WebAuthn responses also carry
                // authenticatorData and a signature or attestationObject.
                put("clientDataJSON", Base64.getUrlEncoder().withoutPadding().encodeToString(client.toString().toByteArray()))
            })
        }.toString()
    }
}
