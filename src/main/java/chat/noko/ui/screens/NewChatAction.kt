/*
 * Click action for a persona tile: it plays a tap, then asks for a new chat with that persona's
 * id.
 */
package chat.noko.ui.screens

import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.NokoHaptics

internal class NewChatAction(
    private val haptics: NokoHaptics,
    private val onNewChat: (String) -> Unit,
    private val entry: PersonaEntry,
) : () -> Unit {
    override fun invoke() {
        haptics.tap()
        onNewChat(entry.id)
    }
}
