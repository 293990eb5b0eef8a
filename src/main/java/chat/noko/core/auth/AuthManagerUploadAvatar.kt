/*
 * Uploads the avatar bytes and content type through AuthManager's current AuthApi and returns the
 * updated user.
 */
package chat.noko.core.auth

internal suspend fun uploadAvatarWithApi(
    token: String,
    bytes: ByteArray,
    contentType: String,
): AuthUser {
    val api = AuthManager.requireApi()
    return api.uploadAvatar(token, bytes, contentType)
}
