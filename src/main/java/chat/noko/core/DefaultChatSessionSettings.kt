/*
 * Forwards each ChatSessionSettings call, with its arguments unchanged, to the SettingsManager
 * method of the same name and returns its result; the object keeps no state of its own.
 */
package chat.noko.core

/**
 * Default singleton binding for [ChatSessionSettings], delegating to the
 * platform `SettingsManager`.
 */
object DefaultChatSessionSettings : ChatSessionSettings {
    override fun setMidChatActive(active: Boolean) = SettingsManager.setMidChatActive(active)
    override fun setActiveChatSnapshot(presetId: String?, replyLength: String?, reasoning: Boolean?) =
        SettingsManager.setActiveChatSnapshot(presetId, replyLength, reasoning)
    override suspend fun setSelectedCharacterId(id: String?) = SettingsManager.setSelectedCharacterId(id)
}
