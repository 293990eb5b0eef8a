package chat.noko.core.auth

import chat.noko.model.api.BillingVerifyResponse
import chat.noko.model.api.CreditVerifyResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

/**
 * Every endpoint path is appended directly to base, so base must not end with a slash or paths get
 * a double slash.
 */
class AuthApi(
    private val base: String,
    private val client: HttpClient,
) {

    // Best effort: any failure of the cancel call is swallowed.
    suspend fun passkeySignupCancel(signupId: String) {
        runCatching {
            // signupId is interpolated into the query string without URL encoding, so it must
            // already be query-safe.
            client.post("$base/v1/auth/passkey/signup/cancel?signup_id=$signupId")
        }
    }

    suspend fun passkeyLoginBegin(): String =
        request(HttpMethod.Post, "/v1/auth/passkey/login/begin") {
            contentType(ContentType.Application.Json)
        }.bodyAsText()

    /**
     * The assertion is sent as the raw JSON string it arrives as, so it must already be valid
     * JSON.
     */
    suspend fun passkeyLoginFinish(assertionJson: String): AuthResult =
        request(HttpMethod.Post, "/v1/auth/passkey/login/finish") {
            contentType(ContentType.Application.Json)
            setBody(assertionJson)
        }.body()

    /** Posts the StoreKit signed transaction of a purchase to the server for verification. */
    suspend fun verifyApplePurchase(token: String, signedTransaction: String): BillingVerifyResponse =
        request(HttpMethod.Post, "/v1/billing/apple/verify", token) {
            contentType(ContentType.Application.Json)
            setBody(ApplyVerifyRequest(signedTransaction = signedTransaction))
        }.body()

    /** Posts the StoreKit signed transaction of a credit purchase to the same verify endpoint. */
    suspend fun verifyAppleCredit(token: String, signedTransaction: String): CreditVerifyResponse =
        request(HttpMethod.Post, "/v1/billing/apple/verify", token) {
            contentType(ContentType.Application.Json)
            setBody(ApplyVerifyRequest(signedTransaction = signedTransaction))
        }.body()
}
