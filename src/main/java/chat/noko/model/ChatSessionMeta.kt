package chat.noko.model

import kotlinx.serialization.Serializable

/** One row of the recent-chats index. */
@Serializable
data class ChatSessionMeta(
    val id: String,
    val characterId: String,
    val characterName: String,
    val avatarFileName: String? = null,
    val lastMessagePreview: String = "",
    val updatedAt: Long = 0L,
    val messageCount: Int = 0,
    val personaName: String? = null,
    val personaAvatarFileName: String? = null,
    val presetId: String? = null,
    val replyLength: String? = null,
    val reasoning: Boolean? = null,
    val hasUnread: Boolean = false,
    val personaId: String? = null,
    val castCharacterIds: List<String> = emptyList(),
    val sharedScenario: String? = null,
    val pinned: Boolean = false,
    val folderId: String? = null,
)
