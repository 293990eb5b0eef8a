/*
 * Renders one persona row as a callable composable: the row's inputs are fixed at construction,
 * and calling the instance draws it. The trailing slot shows either a selection check or an
 * Explore link button, never both. groupMode is read through its state value, so flipping it
 * recomposes the row and can hide the link.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.model.PersonaEntry

/** One row of the picker: avatar + name + description, plus the trailing selection/link icon when applicable. */
internal class PersonaRowContent(
    private val entry: PersonaEntry,
    private val inGroupSelection: Boolean,
    private val onShowInExplore: ((String) -> Unit)?,
    private val groupMode: MutableState<Boolean>,
) {

    /**
     * As an operator invoke, the row is drawn by calling the instance like a function inside a
     * composable scope.
     */
    @Composable
    operator fun invoke() {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NokoAvatar(entry = entry, fallbackIcon = Icons.Rounded.Person, size = 40)
            Spacer(Modifier.width(16.dp))
            // Weight 1f gives the text column the width left over after the avatar and any
            // trailing icon, which keeps the icon pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.name, style = MaterialTheme.typography.bodyLarge)
                // Whitespace-only descriptions add no second line; longer ones are cut to one line
                // with an ellipsis.
                if (entry.description.isNotBlank()) {
                    Text(
                        entry.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Selection takes priority, so a selected entry never shows the link button.
            if (inGroupSelection) {
                Spacer(Modifier.width(8.dp))
                Icon(
                    Icons.Rounded.CheckCircle,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            } else if (onShowInExplore != null && !groupMode.value && entry.origin == "explore") {
                // Reached only with a non-null callback, group mode off and origin exactly
                // "explore".
                Spacer(Modifier.width(8.dp))
                // Keyed on callback and entry, the same action instance is reused across
                // recompositions until either changes.
                val onClick = remember(onShowInExplore, entry) {
                    ShowInExploreAction(onShowInExplore, entry)
                }
                // Unlike the decorative check mark, this clickable icon carries a content
                // description.
                IconButton(onClick = onClick) { Icon(Icons.Rounded.Link, "Show in Explore") }
            }
        }
    }
}
