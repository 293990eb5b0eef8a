/*
 * Draws the 48-size avatar for one character id in a recent chat's shown list. It takes the name
 * and image from the persona map and falls back to the chat's stored metadata.
 */
package chat.noko.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.runtime.Composable

import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry
import chat.noko.ui.components.NokoAvatar

internal class RecentChatAvatar(
    private val shownIds: List<String>,
    private val entryMap: Map<String, PersonaEntry>,
    private val meta: ChatSessionMeta,
) : @Composable (Int) -> Unit {
    @Composable
    override fun invoke(index: Int) {
        val cid = shownIds[index]
        val entry = entryMap[cid]
        val name = entry?.name ?: meta.characterName
        // This branch also runs when the entry exists but has no avatar; the stored file is used
        // only for the chat's own character, and other ids get the fallback icon.
        val avatarFileName = entry?.avatarFileName ?: if (cid == meta.characterId) {
            meta.avatarFileName
        } else {
            null
        }
        NokoAvatar(name = name, avatarFileName = avatarFileName, fallbackIcon = Icons.Rounded.SmartToy, size = 48)
    }
}
