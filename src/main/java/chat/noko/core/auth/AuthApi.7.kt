package chat.noko.core.auth

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

@StabilityInferred(parameters = 0)
class AuthApi {
    /**
     * The nickname goes as a JSON body, and the updated user comes back wrapped in a UserEnvelope.
     */
    suspend fun setNickname(accessToken: String, nickname: String): AuthUser {
        val response = request(HttpMethod.Post, "/v1/me/nickname", accessToken) {
            contentType(ContentType.Application.Json)
            setBody(SetNicknameRequest(nickname))
        }
        return response.body<UserEnvelope>().user
    }

    /** Uploads the avatar image bytes with the given content type to `PUT /v1/me/avatar`. */
    suspend fun uploadAvatar(accessToken: String, bytes: ByteArray, contentType: String): AuthUser {
        val response = request(HttpMethod.Put, "/v1/me/avatar", accessToken) {
            // ContentType.parse throws on a malformed string, so an invalid contentType fails here
            // before any upload is sent.
            contentType(ContentType.parse(contentType))
            setBody(bytes)
        }
        return response.body<UserEnvelope>().user
    }

    /**
     * No request body is sent; the server returns the user after removing the avatar.
     */
    suspend fun deleteAvatar(accessToken: String): AuthUser {
        val response = request(HttpMethod.Delete, "/v1/me/avatar", accessToken)
        return response.body<UserEnvelope>().user
    }

    suspend fun fetchUsage(accessToken: String): UsageSnapshot =
        request(HttpMethod.Get, "/v1/usage", accessToken).body()

    /**
     * Unlike the profile mutations, this decodes AuthUser directly with no envelope.
     */
    suspend fun getMe(accessToken: String): AuthUser =
        request(HttpMethod.Get, "/v1/me", accessToken).body()

    suspend fun startByokTrial(accessToken: String): WireEntitlement =
        request(HttpMethod.Post, "/v1/billing/trial/byok", accessToken).body()
}
