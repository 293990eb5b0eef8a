/*
 * Draws one selectable card for a persona entry in a lazy list, with its content chosen by the
 * type it was built with. USER rows show a name and an optional description. Every other type
 * shows a title and an optional byline. COMMUNITY rows also get a trailing Explore icon. Tap, long
 * press and the highlight all key on entry.id through SelectionModeState, and the corner shape
 * follows the index against the size of filteredEntries.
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
import androidx.compose.material.icons.filled.Storefront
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

import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.components.nokoListItemShape
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

/**
 * type is fixed for the whole list, so every row built by one instance uses the same layout
 * branch. onEdit receives a String id, unlike the Long id used for drafts.
 */
private class PersonaListScreenEntryItems6(
    private val items: List<PersonaEntry>,
    private val selection: SelectionModeState,
    private val filteredEntries: List<PersonaEntry>,
    private val haptics: NokoHaptics,
    private val onEdit: (String) -> Unit,
    private val type: PersonaType,
    private val onShowInExplore: (PersonaEntry) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(
        itemsIndexed: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
    ) {
        val entry = this@PersonaListScreenEntryItems6.items[index]
        // Entries are selected by entry.id as it is, with no derived id.
        val isSelected = selection.isSelected(entry.id)
        // Tap goes to PersonaListEntryEdit and long press goes to PersonaListEntryToggle, both
        // with the whole entry. The container turns secondaryContainer while selected. The content
        // description persona-entry-row-<id> is set with mergeDescendants = false, so the Selected
        // and Explore icons keep their own descriptions.
        Card(modifier = Modifier.fillMaxWidth().combinedClickable(
                onClick = {
                    PersonaListEntryEdit(selection, entry, haptics, onEdit)
                },
                onLongClick = { PersonaListEntryToggle(haptics, selection, entry) },
            ),
            shape = nokoListItemShape(nokoButtonPositionForIndex(index, filteredEntries.size)),
            colors = CardDefaults.cardColors(
                containerColor = if (isSelected) MaterialTheme.colorScheme.secondaryContainer
                else MaterialTheme.colorScheme.surfaceContainer,
            ),
            content = {
                val description = "persona-entry-row-${entry.id}"
                Row(modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = false) { contentDescription = description }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // When selected, the 16dp check plus the 8dp spacer shift the text 24dp to the
                    // right.
                    if (isSelected) {
                        Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = "Selected",
                                modifier = Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.secondary)
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    // weight(1f) gives the text the width that the leading check mark and the
                    // trailing Explore icon leave.
                    Column(modifier = Modifier.weight(1f)) {
                        // Only USER takes this branch; COMMUNITY and any other type fall through
                        // to the title and author layout.
                        if (type == PersonaType.USER) {
                            Text(text = entry.name,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                            // A null or blank description, such as one made only of spaces, adds
                            // no second line, so the row stays a single line.
                            entry.personaDescription?.takeIf { it.isNotBlank() }?.let { desc ->
                                Text(text = desc, style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        } else {
                            Text(text = entry.title,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                            // A blank author hides the byline; an author of abc renders as "by
                            // abc".
                            entry.authorName.takeIf(String::isNotBlank)?.let {
                                Text(text = "by $it", style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                    // Only COMMUNITY entries get this shortcut, and it passes the whole entry
                    // rather than its id.
                    if (type == PersonaType.COMMUNITY) {
                        // Because the clickable comes before the padding, the tap area spans the
                        // 8dp gap plus the 20dp icon, 28dp wide.
                        Icon(imageVector = Icons.Filled.Storefront,
                                contentDescription = "Show in Explore",
                                modifier = Modifier.clickableWithHaptic(onClick = {
                                            onShowInExplore(entry)
                                        }, haptics = haptics).padding(start = 8.dp).size(20.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            },
        )
    }
}
