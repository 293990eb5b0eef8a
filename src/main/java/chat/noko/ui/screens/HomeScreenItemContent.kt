/*
 * Draws one character entry in a lazy row. It reads the item's id, name and stored avatar path by
 * index and compares the id with the shared selected-id state to decide whether the entry is
 * highlighted. Selection sets both the circular border and the label color. A tap is handled by a
 * remembered CharacterFilterAction, which receives the haptics, the current selection flag, the id
 * and the same state.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import chat.noko.ui.components.NokoAvatar
import chat.noko.ui.platform.NokoHaptics

/**
 * Renders a single character avatar item in the home screen row.
 */
class HomeScreenItemContent(
    private val items: List<Triple<String, String, String>>,
    private val haptics: NokoHaptics,
    private val selectedCharacterIdState: MutableState<String?>,
    private val avatarFileNames: Map<String, String>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or this lookup throws, so the row's item count must
        // come from this same list.
        val (charId, charName, metaAvatar) = items[index]
        // A null selected id never equals a non-null charId, so when nothing is selected no entry
        // is highlighted.
        val isSelected = selectedCharacterIdState.value == charId
        // The avatar path from avatarFileNames takes precedence when present, so a newly changed
        // avatar shows before the stored one catches up.
        // An empty path stands for a character without a picture, which shows the fallback icon.
        val liveAvatar = (avatarFileNames[charId] ?: metaAvatar).ifEmpty { null }
        // isSelected is a key so the cached action is rebuilt when selection flips; otherwise it
        // would keep acting on the old flag.
        val onClick = remember(haptics, isSelected, charId) {
            CharacterFilterAction(
                haptics = haptics,
                isSelected = isSelected,
                charId = charId,
                selectedCharacterId = selectedCharacterIdState,
            )
        }
        // The fixed 56 dp width limits the label, which is cut to one line with an ellipsis below.
        Column(
            modifier = Modifier.width(56.dp).clickable(onClick = onClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val borderMod = if (isSelected) {
                Modifier.border(2.dp, MaterialTheme.colorScheme.primary, CircleShape)
            } else {
                Modifier
            }
            // The border is chained after the clip, so it is drawn inside the 40 dp circle and
            // does not change the avatar's size.
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).then(borderMod),
                contentAlignment = Alignment.Center,
            ) {
                NokoAvatar(name = charName, avatarFileName = liveAvatar, fallbackIcon = Icons.Rounded.SmartToy, size = 40)
            }
            Spacer(Modifier.height(4.dp))
            val textColor = if (isSelected) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
            Text(
                text = charName,
                color = textColor,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
