/*
 * Renders the editor section for a character's custom blocks: a title, a description, a grouped
 * list of the existing blocks and an add button. Each row shows the block's label and the name of
 * its style, and tapping a row reports that row's index. The composable keeps no state of its own,
 * so the caller owns the list and must pass an updated one for changes to appear.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import chat.noko.model.BlockStyle
import chat.noko.model.CustomModifier
import chat.noko.model.MAX_CUSTOM_MODIFIERS
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.character_blocks_desc
import chat.noko.shared.resources.character_blocks_style_chip
import chat.noko.shared.resources.character_blocks_style_quote
import chat.noko.shared.resources.character_blocks_style_thought
import chat.noko.shared.resources.character_blocks_title
import chat.noko.shared.resources.character_blocks_untitled
import chat.noko.ui.platform.rememberNokoHaptics
import org.jetbrains.compose.resources.stringResource

/**
 * Edits and additions only go out through onEdit and onAdd; the modifiers list is read and never
 * changed here.
 */
@Composable
fun CustomModifierEditor(
    modifiers: List<CustomModifier>,
    onEdit: (idx: Int) -> Unit,
    onAdd: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = stringResource(Res.string.character_blocks_title),
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = stringResource(Res.string.character_blocks_desc),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // An empty list renders no group at all, leaving just the header text and the add button.
        if (modifiers.isNotEmpty()) {
            // Resolved once, outside the loop, so every row with a blank label shares this one
            // placeholder string.
            val untitled = stringResource(Res.string.character_blocks_untitled)
            NokoListGroup {
                modifiers.forEachIndexed { idx, entry ->
                    val styleLabel =
                        stringResource(
                            when (entry.style) {
                                BlockStyle.THOUGHT -> Res.string.character_blocks_style_thought
                                BlockStyle.CHIP -> Res.string.character_blocks_style_chip
                                BlockStyle.QUOTE -> Res.string.character_blocks_style_quote
                            },
                        )
                    NokoListGroupItem(
                        position = nokoButtonPositionForIndex(idx, modifiers.size),
                    ) {
                        SettingMenuItemRow(
                            title = entry.label.ifBlank { untitled },
                            description = styleLabel,
                            onClick = { onEdit(idx) },
                            contentPadding = nokoListItemPadding,
                            descriptionMaxLines = 1,
                        )
                    }
                }
            }
        }
        // Fetched during composition rather than inside onClick, because onClick is not a
        // composable context.
        val addHaptics = rememberNokoHaptics()
        // Adding is disabled once three blocks exist
        FilledTonalButton(
            onClick = {
                addHaptics.tap()
                onAdd()
            },
            enabled = modifiers.size < MAX_CUSTOM_MODIFIERS,
        ) { Text("+") }
    }
}
