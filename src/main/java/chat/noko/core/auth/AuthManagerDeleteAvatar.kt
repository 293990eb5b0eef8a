/*
 * Deletes the avatar through AuthManager's current AuthApi and returns the updated user.
 */
package chat.noko.core.auth

internal suspend fun deleteAvatarWithApi(token: String): AuthUser {
    val api = AuthManager.requireApi()
    return api.deleteAvatar(token)
}
