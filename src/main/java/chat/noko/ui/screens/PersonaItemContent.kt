/*
 * Lazy-list item renderer that draws a CharacterTile for the persona at the given index and wires
 * its click to a NewChatAction.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.NokoHaptics

private class PersonaItemContent(
    private val items: List<PersonaEntry>,
    private val haptics: NokoHaptics,
    private val onNewChat: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        val entry = items[p2]
        // Keying remember on haptics, the callback and the entry keeps one action instance across
        // recompositions until one of them changes.
        return CharacterTile(
            entry = entry,
            onClick = remember(haptics, onNewChat, entry) { NewChatAction(haptics, onNewChat, entry) },
        )
    }
}
