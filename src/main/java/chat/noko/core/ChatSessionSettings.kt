package chat.noko.core

/**
 * Settings-store surface [ChatSessionController] writes to as part of its own domain
 * work (active-chat snapshot; mid-chat UI flag; persisting a resolved
 * selected-character id). Shared code depends only on this narrow interface
 * rather than on the whole platform `SettingsManager`.
 */
interface ChatSessionSettings {
    /**
     * Only these three setters are exposed, so session code cannot reach other platform settings
     * through this interface.
     */
    fun setMidChatActive(active: Boolean)
    fun setActiveChatSnapshot(presetId: String?, replyLength: String?, reasoning: Boolean?)
    suspend fun setSelectedCharacterId(id: String?)
}
