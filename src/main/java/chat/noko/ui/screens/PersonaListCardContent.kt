/*
 * Renders one row of a persona list card for a draft being authored. The leading slot shows either
 * a checkbox for the passed-in selected flag or the draft's avatar, and the rest holds the draft's
 * name and a fixed draft-origin label. isSelected is a plain constructor value, so the checked
 * mark changes only when the caller builds this content with a new flag. Content extends
 * ColumnScope, so it must be called inside a Column.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import org.jetbrains.compose.resources.stringResource

import chat.noko.shared.resources.Res
import chat.noko.shared.resources.persona_list_origin_draft
import chat.noko.shared.resources.persona_list_untitled_character
import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.NokoAvatar
import chat.noko.ui.components.fileName
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

/**
 * Card content for a draft persona: a checkbox in selection mode, otherwise the avatar,
 * followed by the title (or an "untitled" fallback) and the draft origin label.
 */
internal class PersonaListCardContent(
    private val selection: SelectionModeState,
    private val isSelected: Boolean,
    private val haptics: NokoHaptics,
    private val selectionId: String,
    private val item: CharacterAuthoringDraft,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // selection.isActive is read during composition, so entering or leaving selection mode
            // swaps the checkbox and the avatar in place.
            if (selection.isActive) {
                // Keyed on haptics, selection and selectionId, the handler is rebuilt only when
                // one of these changes, so recompositions keep handing the checkbox the same
                // callback instance.
                val handler =
                    remember(haptics, selection, selectionId) {
                        ToggleHapticSelection(haptics, selection, selectionId)
                    }
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = handler,
                )
            } else {
                NokoAvatar(
                    name = item.snapshot.name,
                    avatarFileName = item.media.avatar?.fileName(),
                    fallbackIcon = Icons.Rounded.Person,
                    size = 48,
                    false,
                )
            }
            Spacer(Modifier.size(12.dp))
            // weight(1f) gives the text column all the row width left after the checkbox or avatar
            // and the spacer.
            Column(modifier = Modifier.weight(1f)) {
                // A blank name such as "" or "   " falls back to the untitled string, while "Mia"
                // is shown as is.
                val title = item.snapshot.name.ifBlank { stringResource(Res.string.persona_list_untitled_character) }
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = stringResource(Res.string.persona_list_origin_draft),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
