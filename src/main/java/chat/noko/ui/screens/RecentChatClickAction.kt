package chat.noko.ui.screens

import chat.noko.model.ChatSessionMeta
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

private class RecentChatClickAction(
    private val selection: SelectionModeState,
    private val haptics: NokoHaptics,
    private val meta: ChatSessionMeta,
    private val onOpenRecentChat: (ChatSessionMeta) -> Unit,
) : () -> Unit {
    override fun invoke() {
        return when {
            // While selecting, a click toggles membership instead of opening the chat, with a
            // lighter tick haptic.
            selection.isActive -> {
                haptics.tick()
                selection.toggle(meta.id)
            }

            else -> {
                // Outside selection mode the click opens the chat.
                haptics.tap()
                onOpenRecentChat(meta)
            }
        }
    }
}
