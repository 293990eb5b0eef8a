/*
 * Draws one row of a character import list: an optional selection checkbox, a circular avatar or a
 * placeholder icon, then the character's name, a shortened description and a label shown when a
 * greeting exists. The caller owns the selection state, passing both the current isSelected flag
 * and the shared selected list with this row's index, which only the toggle handler receives.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import chat.noko.core.CharacterCodec
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.import_has_greeting
import chat.noko.ui.platform.NokoHaptics
import coil3.compose.AsyncImage
import org.jetbrains.compose.resources.stringResource
import kotlin.text.take

/**
 * totalCount only decides whether the checkbox appears, and selected and index are never read
 * here.
 */
@Composable
internal fun CharacterImportCardContent(
    totalCount: Int,
    isSelected: Boolean,
    haptics: NokoHaptics,
    selected: SnapshotStateList<Int>,
    index: Int,
    character: CharacterCodec.ImportedCharacter,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Selection checkbox, shown only when more than one character is being imported.
        if (totalCount > 1) {
            // Remembered against its inputs so each recomposition gets the same handler
            // instance, and a new one only when haptics, the list or the index changes.
            val toggle = remember(haptics, selected, index) { CharacterToggle(haptics, selected, index) }
            // The checked state comes from isSelected, not from the selected list, so the caller
            // must keep the two consistent or the box will show stale state.
            Checkbox(checked = isSelected, onCheckedChange = toggle)
        }

        // Avatar
        val avatarBytes = character.avatarBytes
        // Copying to a local val lets the null check smart-cast, which the property itself may not
        // allow.
        if (avatarBytes != null) {
            // The raw byte array is handed to Coil as the model, and Crop fills the 48dp circle
            // without letterboxing.
            AsyncImage(
                model = avatarBytes,
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            // The placeholder uses the same 48dp size as the avatar, so the text column starts at
            // the same x position either way.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Rounded.Person,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        Spacer(Modifier.size(12.dp))

        // weight(1f) gives the column all the width left after the checkbox, avatar and spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = character.name, style = MaterialTheme.typography.titleSmall)
            if (character.description.isNotBlank()) {
                // A 150-character description becomes its first 100 characters plus "...", while
                // one of exactly 100 gets no ellipsis; maxLines may still clip it further.
                Text(
                    text = character.description.take(100) + (if (character.description.length > 100) "..." else ""),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2
                )
            }
            // A null or blank greeting hides the label, and the label never shows the greeting
            // text itself.
            if (!character.greetingMessage.isNullOrBlank()) {
                Text(
                    text = stringResource(Res.string.import_has_greeting),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
