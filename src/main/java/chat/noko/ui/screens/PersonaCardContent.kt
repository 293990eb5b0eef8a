/*
 * Renders the inside of one persona row. In selection mode it shows a checkbox, otherwise an
 * avatar, followed by the name, an optional one-line description and, for characters only, an
 * origin label. The checked state comes from the caller through isSelected, and ticking the box
 * asks the shared SelectionModeState to toggle the entry's id. The "explore" origin label is the
 * only part that can be tapped, and only when selection mode is off.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.persona_list_origin_explore
import chat.noko.shared.resources.persona_list_origin_imported
import chat.noko.shared.resources.persona_list_origin_local
import chat.noko.ui.components.NokoAvatar
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun PersonaCardContent(
    entry: PersonaEntry,
    type: PersonaType,
    selection: SelectionModeState,
    isSelected: Boolean,
    onShowInExplore: ((String) -> Unit)?,
    haptics: NokoHaptics,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selection.isActive) {
            // The remember keys keep the same lambda across recompositions until haptics,
            // selection or entry changes. The new checked value is ignored because toggle flips
            // the entry's id itself.
            Checkbox(checked = isSelected, onCheckedChange = remember(haptics, selection, entry) { { _ ->
                haptics.performLightImpact()
                selection.toggle(entry.id)
            } })
        } else {
            NokoAvatar(entry = entry, fallbackIcon = Icons.Rounded.Person, size = 48, false)
        }
        Spacer(Modifier.size(12.dp))
        // weight(1f) gives the text column all the width left over after the 48dp leading element
        // and the 12dp spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = entry.name, style = MaterialTheme.typography.titleSmall)
            // A description that is empty or only whitespace drops this line entirely. A long
            // description is cut to one line.
            if (entry.description.isNotBlank()) {
                Text(
                    text = entry.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            if (type == PersonaType.CHARACTER) {
                // An origin outside these three strings maps to null, so no label is drawn.
                val originLabel = when (entry.origin) {
                    "explore" -> stringResource(Res.string.persona_list_origin_explore)
                    "imported" -> stringResource(Res.string.persona_list_origin_imported)
                    "local" -> stringResource(Res.string.persona_list_origin_local)
                    else -> null
                }
                if (originLabel != null) {
                    // Only labels of Explore characters are tappable
                    val tapHandler = if (entry.origin == "explore") onShowInExplore else null
                    // The primary colour marks a tappable label. For example, origin "imported",
                    // or a null onShowInExplore, gives onSurfaceVariant and no click handling.
                    val labelColor = if (tapHandler != null) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                    // clickable sits outside the padding, so the touch area includes the 2dp top
                    // gap. While selection is active the click is disabled, but the colour stays
                    // primary.
                    val labelModifier = if (tapHandler != null) {
                        Modifier
                            .clickable(
                                enabled = !selection.isActive,
                                onClick = remember(haptics, tapHandler, entry) { {
                                    // The haptic tick fires before the handler receives the
                                    // entry's id.
                                    haptics.performLightImpact()
                                    tapHandler(entry.id)
                                } },
                            )
                            .padding(top = 2.dp)
                    } else {
                        // The same 2dp top padding keeps plain labels aligned with tappable ones.
                        Modifier.padding(top = 2.dp)
                    }
                    Text(
                        text = originLabel,
                        style = MaterialTheme.typography.labelSmall,
                        color = labelColor,
                        modifier = labelModifier,
                    )
                }
            }
        }
    }
}
