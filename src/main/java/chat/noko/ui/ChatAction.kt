/*
 * Actions that open a chat, either by starting a new one (optionally secret, with a character or
 * cast ids) or by reopening a recent session.
 */
package chat.noko.ui

import chat.noko.model.ChatSessionMeta

sealed interface ChatAction {
    data class NewChat(
        val isSecret: Boolean,
        val characterId: String? = null,
        val castIds: List<String>? = null,
    ) : ChatAction

    data class OpenRecent(val meta: ChatSessionMeta) : ChatAction
}
