package chat.noko.ui.screens

import chat.noko.model.ChatSessionMeta
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

private class RecentChatTapAction(
    private val haptics: NokoHaptics,
    private val selection: SelectionModeState,
    private val meta: ChatSessionMeta,
) : () -> Unit {
    override fun invoke() {
        haptics.tap()
        // A tap while selecting flips this chat; otherwise it starts selection with this chat.
        return if (selection.isActive) selection.toggle(meta.id) else selection.select(meta.id)
    }
}
