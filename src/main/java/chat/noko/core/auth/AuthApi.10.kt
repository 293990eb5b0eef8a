package chat.noko.core.auth

import chat.noko.core.AgeBracket
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody

// Private request-body configurators that fill an HttpRequestBuilder with a JSON or
// raw body and its type information for each auth endpoint.
class AuthApi {

    private fun HttpRequestBuilder.configureBridgeSignupStart(nickname: String, ageBracket: AgeBracket?) {
        // When no age bracket is given, the wire field is null rather than defaulted, so the
        // request does not claim any bracket.
        jsonBody(SignupBeginRequest(nickname, ageBracket?.wire))
    }

    private fun HttpRequestBuilder.configureDeviceApprove(userCode: String) {
        jsonBody(UserCodeRequest(userCode))
    }

    /**
     * The body is identical to the approve body; nothing in it says approve or deny, so only the
     * request target tells the two apart.
     */
    private fun HttpRequestBuilder.configureDeviceDeny(userCode: String) {
        jsonBody(UserCodeRequest(userCode))
    }

    // The endpoint expects an empty JSON object as its body.
    private fun HttpRequestBuilder.configurePasskeyBridgeStart() {
        // This passes a literal JSON string, the same way the attestation is passed.
        jsonBody("{}")
    }

    // The attestation is already serialized JSON and is sent as-is.
    private fun HttpRequestBuilder.configurePasskeyRegisterFinish(attestationJson: String) {
        jsonBody(attestationJson)
    }

    private fun HttpRequestBuilder.configureReportMessage(model: String, content: String, reason: String) {
        jsonBody(MessageReportRequest(model, content, reason))
    }

    private fun HttpRequestBuilder.configureDevLogin(handle: String) {
        jsonBody(HandleRequest(handle))
    }

    private fun HttpRequestBuilder.configureRefresh(refreshToken: String) {
        jsonBody(RefreshRequest(refreshToken))
    }

    private fun HttpRequestBuilder.configureSetNickname(nickname: String) {
        jsonBody(NicknameRequest(nickname))
    }

    // Raw image bytes with the caller-supplied content type instead of a JSON body.
    private fun HttpRequestBuilder.configureUploadAvatar(contentType: String, bytes: ByteArray) {
        // The content type is set from the caller's value because the body is raw bytes and
        // carries no type of its own.
        header("Content-Type", contentType)
        setBody(bytes)
    }

    private fun HttpRequestBuilder.configureWebCheckout(product: String) {
        jsonBody(WebCheckoutRequest(product))
    }

}
