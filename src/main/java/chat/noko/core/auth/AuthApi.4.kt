package chat.noko.core.auth

import chat.noko.model.api.BillingVerifyResponse
import chat.noko.model.api.CreditVerifyResponse
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

class AuthApi {

    /**
     * Takes token as the bearer; the device and bridge calls send none because they run before
     * sign-in.
     */
    suspend fun verifyGooglePurchase(token: String, purchaseToken: String, productId: String): BillingVerifyResponse {
        return request(HttpMethod.Post, "/v1/billing/google/verify", token) {
            contentType(ContentType.Application.Json)
            setBody(mapOf("purchaseToken" to purchaseToken, "productId" to productId))
        }.body()
    }

    // Credit purchases are verified through the same endpoint as regular purchases.
    suspend fun verifyGoogleCredit(token: String, purchaseToken: String, productId: String): CreditVerifyResponse {
        // Same path and body as verifyGooglePurchase, but the reply is decoded as
        // CreditVerifyResponse, so this endpoint's response must carry the fields that type
        // expects.
        return request(HttpMethod.Post, "/v1/billing/google/verify", token) {
            contentType(ContentType.Application.Json)
            setBody(mapOf("purchaseToken" to purchaseToken, "productId" to productId))
        }.body()
    }

    /**
     * Sends a JSON content type with no body, so the server gets an empty request body.
     */
    suspend fun deviceStart(): DeviceStartResult {
        return request(HttpMethod.Post, "/v1/auth/device/start") {
            contentType(ContentType.Application.Json)
        }.body()
    }

    /**
     * Sends the device code from deviceStart; the reply is decoded as DevicePollResult whether or
     * not sign-in has finished.
     */
    suspend fun devicePoll(deviceCode: String): DevicePollResult {
        return request(HttpMethod.Post, "/v1/auth/device/token") {
            contentType(ContentType.Application.Json)
            setBody(mapOf("deviceCode" to deviceCode))
        }.body()
    }

    suspend fun bridgeLoginStart(): BridgeAuthStart {
        return request(HttpMethod.Post, "/v1/auth/passkey/bridge-login/start") {
            contentType(ContentType.Application.Json)
        }.body()
    }

}
