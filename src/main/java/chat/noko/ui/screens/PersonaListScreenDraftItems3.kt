/*
 * Draws one selectable card for a local draft inside a lazy list, reading the draft at the index
 * it is called with. The selection state supplies the card color and a check mark. A tap goes to
 * PersonaListDraftEdit and a long press goes to PersonaListDraftToggle. Both handlers, and the
 * isSelected check, get the same selection id derived from the draft's id. The card's corner shape
 * comes from the row's index measured against the size of filteredDrafts, not items.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.components.nokoListItemShape
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

/**
 * Holds all that one row needs, so invoke can be called again for each index. items is the list
 * that is indexed, while filteredDrafts only supplies the count used for the shape.
 */
private class PersonaListScreenDraftItems3(
    private val items: List<CharacterAuthoringDraft>,
    private val selection: SelectionModeState,
    private val filteredDrafts: List<CharacterAuthoringDraft>,
    private val haptics: NokoHaptics,
    private val onEdit: (Long) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * Builds the row from index alone. An index outside items throws IndexOutOfBoundsException
     * before anything is drawn.
     */
    @Composable
    override operator fun invoke(
        itemsIndexed: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
    ) {
        val item = this@PersonaListScreenDraftItems3.items[index]
        // Selection is tracked by this derived id, not the raw draft id. The same value has to
        // reach isSelected, the edit handler and the toggle handler, or the highlight and the
        // toggle would disagree.
        val draftId = draftSelectionId(item.id)
        val isSelected = selection.isSelected(draftId)
        // Shape takes index and filteredDrafts.size together, so index 0 of 3 and index 2 of 3 can
        // get different corners. The row's content description, persona-draft-row-<id>, is set
        // with mergeDescendants = false, so child semantics such as the Selected icon stay
        // separate.
        Card(modifier = Modifier.fillMaxWidth().combinedClickable(
                onClick = {
                    PersonaListDraftEdit(selection, draftId, haptics, onEdit, item)
                },
                onLongClick = { PersonaListDraftToggle(haptics, selection, draftId) },
            ),
            shape = nokoListItemShape(nokoButtonPositionForIndex(index, filteredDrafts.size)),
            colors = CardDefaults.cardColors(
                containerColor = if (isSelected) MaterialTheme.colorScheme.secondaryContainer
                else MaterialTheme.colorScheme.surfaceContainer,
            ),
            content = {
                val description = "persona-draft-row-${item.id}"
                Row(modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = false) { contentDescription = description }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Only when selected, the 16dp icon plus the 8dp spacer push the text 24dp to
                    // the right.
                    if (isSelected) {
                        Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = "Selected",
                                modifier = Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.secondary)
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    // weight(1f) gives the text column whatever width is left after the optional
                    // check mark.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = item.snapshot.name,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                        // Every draft row shows this same fixed subtitle under its name.
                        Text(text = "Local draft",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            },
        )
    }
}
