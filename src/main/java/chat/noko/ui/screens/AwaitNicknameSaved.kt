package chat.noko.ui.screens

import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthUser

/** Sends the new nickname and returns once the server has stored it (the updated user). */
internal suspend fun awaitNicknameSaved(nick: String): AuthUser = AuthManager.setNickname(nick)
