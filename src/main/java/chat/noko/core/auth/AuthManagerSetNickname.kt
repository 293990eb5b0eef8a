/*
 * Sets the nickname through AuthManager's current AuthApi and returns the updated user.
 */
package chat.noko.core.auth

internal suspend fun setNicknameWithApi(
    token: String,
    nickname: String,
): AuthUser {
    val api = AuthManager.requireApi()
    return api.setNickname(token, nickname)
}
