/*
 * Renders one row of the recent-chats list from an index. It looks up the session, may draw a
 * section header above it, and wraps RecentChatContent in a clickable Surface. The list, selection
 * state, pinned boundary ids, haptics and callbacks are fixed in the constructor, so each call
 * only needs an index. Whether the session is selected is read once per composition, and that
 * value sets both the background color and what RecentChatContent is given. The long-click and
 * click handlers are remembered objects keyed on the values they capture.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.home_pinned
import chat.noko.shared.resources.home_recent_chats
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.theme.nokoFieldShape
import chat.noko.ui.util.SelectionModeState

import org.jetbrains.compose.resources.stringResource

/**
 * Holds everything a row needs besides its index. firstPinnedId and firstUnpinnedId mark the
 * sessions that get the two section headers.
 */
internal class RecentChatItemContent(
    private val items: List<ChatSessionMeta>,
    private val selection: SelectionModeState,
    private val showPinnedLabel: Boolean,
    private val firstPinnedId: String?,
    private val firstUnpinnedId: String?,
    private val haptics: NokoHaptics,
    private val onOpenRecentChat: (ChatSessionMeta) -> Unit,
    private val entryMap: Map<String, PersonaEntry>,
    private val timeTick: MutableState<Int>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items; an index out of range throws
        // IndexOutOfBoundsException.
        val session = items[index]
        // Read once so the background color and RecentChatContent use the same selection status.
        val selected = selection.isSelected(session.id)

        Column {
            // Only the session whose id equals firstPinnedId gets this header, and neither header
            // is drawn when showPinnedLabel is false. Example: with sessions [a (pinned), b, c],
            // firstPinnedId = a and firstUnpinnedId = b, "pinned" goes above a and "recent chats"
            // goes above b.
            if (showPinnedLabel && session.id == firstPinnedId) {
                Text(
                    text = stringResource(Res.string.home_pinned),
                    modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The extra 10dp of top padding separates this header from the pinned group above it.
            if (showPinnedLabel && session.id == firstUnpinnedId) {
                Text(
                    text = stringResource(Res.string.home_recent_chats),
                    modifier = Modifier.padding(start = 4.dp, top = 10.dp, bottom = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onLongClick = remember(haptics, selection, session) {
                            // remember returns the same long-click handler on each recomposition
                            // until haptics, selection or session changes.
                            RecentChatTapAction(haptics, selection, session)
                        },
                        onClick = remember(selection, haptics, session, onOpenRecentChat) {
                            // Remembered the same way, and also keyed on onOpenRecentChat so that
                            // a new callback replaces the old handler.
                            RecentChatClickAction(selection, haptics, session, onOpenRecentChat)
                        },
                    ),
                shape = nokoFieldShape,
                color = if (selected) {
                    // The selected branch; unselected rows fall through to surfaceContainerLow
                    // below.
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceContainerLow
                },
            ) {
                // Gets the same selected value computed above, along with the persona map and the
                // time tick.
                RecentChatContent(
                    selection = selection,
                    selected = selected,
                    haptics = haptics,
                    session = session,
                    entryMap = entryMap,
                    timeTick = timeTick,
                )
            }
        }
    }
}
