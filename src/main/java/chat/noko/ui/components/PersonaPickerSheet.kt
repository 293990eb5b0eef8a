/*
 * Shows a caller-supplied persona list in a bottom sheet and reports taps back through callbacks.
 * Entries may first be reordered using recent-chat statistics and a sort key kept in
 * SettingsManager, then narrowed by a name query. Optional title, search, header, group and sort
 * rows are drawn above the list. The query, group mode and group selection live in remembered
 * state here. The sort key makes a round trip: a toggle click writes it to settings, and the
 * collected flow brings it back to trigger a re-sort.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.picker_empty
import chat.noko.shared.resources.picker_filter_by
import chat.noko.shared.resources.picker_group_hint
import chat.noko.shared.resources.picker_group_start
import chat.noko.shared.resources.picker_new_group
import chat.noko.shared.resources.picker_no_matches
import chat.noko.shared.resources.picker_search_placeholder
import chat.noko.shared.resources.picker_sort_most_used
import chat.noko.shared.resources.picker_sort_recent_chat
import chat.noko.shared.resources.picker_sort_recently_added
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Cap on the group selection, checked only when an id is added in onToggleGroup. With three ids
 * already selected, a tap that would add a fourth is ignored.
 */
const val GROUP_CAST_MAX = 3

/**
 * Shared sheet for choosing a persona. Selecting a persona is caller-specific, so the sheet just
 * reports taps back.
 *
 * [sortable] makes the list sortable by a toggle button row (recent chat, most used via the recent
 * chats' message counts, recently added).
 *
 * [headerContent] renders above the list for callers that need extra controls.
 *
 * [onStartGroup] adds a "New group" button that toggles a multi-select mode. The user taps
 * personas to add them to a selection (up to [GROUP_CAST_MAX]), and the "Start" button dispatches
 * the group only when it has at least 2 members.
 *
 * [onShowInExplore] lets callers decide where "Show in explore" navigates to.
 */
@Composable
fun PersonaPickerSheet(
    title: String?,
    entries: List<PersonaEntry>,
    selectedId: String?,
    onSelect: (PersonaEntry) -> Unit,
    onDismiss: () -> Unit,
    searchPlaceholder: String? = null,
    sortable: Boolean = false,
    headerContent: (@Composable () -> Unit)? = null,
    onStartGroup: ((List<PersonaEntry>) -> Unit)? = null,
    onShowInExplore: ((String) -> Unit)? = null
) {
    val sheetState = rememberNokoSheetState()
    var query by remember { mutableStateOf("") }
    // The MutableState object itself is kept so it can be handed to each PersonaPickerItem as
    // groupMode. The groupMode delegate below reads and writes that same state locally.
    val groupModeState = remember { mutableStateOf(false) }
    var groupMode by groupModeState
    // Stores persona ids rather than entries, in the order they were added. The Start button
    // preserves that order when it builds the list passed to onStartGroup.
    val groupSelection = remember { mutableStateListOf<String>() }
    // Used only to launch the suspending settings write when a sort toggle is checked.
    val scope = rememberCoroutineScope()

    NokoModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        // With zero or one entry, ordering cannot matter. The sort row is then hidden and entries
        // pass through unchanged.
        val sortEnabled = sortable && entries.size > 1
        // Until the settings flow emits, "recent_chat" is assumed. Any value that isn't
        // "most_used" or "recently_added" also falls to the recent_chat branch below.
        val sort by SettingsManager.characterPickerSort.collectAsState(initial = "recent_chat")
        val recentChats by ChatStorage.recentChats.collectAsState()
        // Recomputed only when the entries, the enable flag, the sort key or the recent chat list
        // change.
        val sortedEntries = remember(entries, sortEnabled, sort, recentChats) {
            if (!sortEnabled) {
                entries
            } else {
                // A single pass over recentChats builds per-persona maps keyed by characterId: the
                // latest updatedAt, the summed message count, and the number of chats that have at
                // least one message.
                val lastChatAt = HashMap<String, Long>()
                val messageCount = HashMap<String, Int>()
                // Distinct non-empty chats per persona, used as the "Most used" tiebreak.
                val chatCount = HashMap<String, Int>()
                for (chat in recentChats) {
                    val prev = lastChatAt[chat.characterId]
                    // Keeps the maximum updatedAt seen for a persona, whatever order the chats
                    // come in.
                    if (prev == null || chat.updatedAt > prev) {
                        lastChatAt[chat.characterId] = chat.updatedAt
                    }
                    // Empty chats add zero here and are skipped in chatCount. For example, two
                    // chats for one persona with 3 and 0 messages give messageCount 3 and
                    // chatCount 1.
                    messageCount[chat.characterId] = (messageCount[chat.characterId] ?: 0) + chat.messageCount
                    if (chat.messageCount > 0) {
                        chatCount[chat.characterId] = (chatCount[chat.characterId] ?: 0) + 1
                    }
                }
                // Personas with no chat have a null lastChatAt, and a descending comparison puts
                // nulls after all timestamps. So personas that were never chatted with land at the
                // end, newest createdAt first. In "most_used", 10 messages across 2 chats outranks
                // 10 messages in 1 chat, and further ties fall to the latest chat, then to
                // createdAt.
                when (sort) {
                    "most_used" -> entries.sortedWith(
                        compareByDescending<PersonaEntry> { messageCount[it.id] ?: 0 }
                            .thenByDescending { chatCount[it.id] ?: 0 }
                            .thenByDescending { lastChatAt[it.id] }
                            .thenByDescending { it.createdAt }
                    )
                    "recently_added" -> entries.sortedByDescending { it.createdAt }
                    else -> entries.sortedWith(
                        compareByDescending<PersonaEntry> { lastChatAt[it.id] }
                            .thenByDescending { it.createdAt }
                    ) // recent_chat
                }
            }
        }

        // The match is a case-insensitive substring test on the name only. A query of just spaces
        // counts as blank and shows everything.
        val filteredEntries = remember(sortedEntries, query) {
            if (query.isBlank()) {
                sortedEntries
            } else {
                sortedEntries.filter { it.name.contains(query, ignoreCase = true) }
            }
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth(),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            // When title is null the list starts with the search field or the next present row.
            if (title != null) {
                item {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp)
                    )
                }
            }

            // Only show search when list is large enough (5+)
            if (entries.size >= 5) {
                // Visibility depends on the unfiltered entries, so the field stays on screen while
                // the query matches nothing.
                item {
                    NokoSearchField(
                        query = query,
                        onQueryChange = { query = it },
                        placeholder = searchPlaceholder
                            ?: stringResource(Res.string.picker_search_placeholder),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp, vertical = 4.dp),
                    )
                }
            }

            if (headerContent != null) {
                // The fixed key lets the lazy list keep this caller content's identity as the rows
                // around it appear or disappear.
                item(key = "picker_header") {
                    headerContent()
                }
            }

            // The row appears only when the caller handles groups and there are at least two
            // personas to pick from, since a group needs two members.
            if (onStartGroup != null && entries.size >= 2) {
                item(key = "picker_group_toggle") {
                    Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp)) {
                        // Tapping New group only flips the mode. Selection then happens through
                        // onToggleGroup on each item.
                        if (!groupMode) {
                            NokoTonalActionButton(
                                stringResource(Res.string.picker_new_group),
                                onClick = { groupMode = true },
                                modifier = Modifier.fillMaxWidth(),
                                icon = Icons.Rounded.Group
                            )
                        } else {
                            Text(
                                text = stringResource(Res.string.picker_group_hint),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(bottom = 8.dp)
                            )
                            // The label is formatted with the current number of selected ids, so
                            // it updates as items are toggled.
                            val startLabel = stringResource(
                                Res.string.picker_group_start,
                                groupSelection.size
                            )
                            NokoTonalActionButton(
                                startLabel,
                                onClick = {
                                    val selected = groupSelection.mapNotNull { id -> entries.firstOrNull { it.id == id } }
                                    if (selected.size >= 2) onStartGroup(selected)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                icon = Icons.Rounded.Group,
                                enabled = groupSelection.size >= 2
                            )
                        }
                    }
                }
            }

            if (sortEnabled) {
                item {
                    Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp)) {
                        Text(
                            text = stringResource(Res.string.picker_filter_by),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(bottom = 4.dp)
                        )
                        // These keys must match the strings handled by the sort `when` above. Each
                        // pair carries the stored value and the label shown for it.
                        val sortOptions = listOf(
                            "recent_chat" to stringResource(Res.string.picker_sort_recent_chat),
                            "most_used" to stringResource(Res.string.picker_sort_most_used),
                            "recently_added" to stringResource(Res.string.picker_sort_recently_added)
                        )
                        NokoToggleButtonGroup(modifier = Modifier.fillMaxWidth()) {
                            // The index and option count give each button its shape in the group:
                            // first, middle or last.
                            sortOptions.forEachIndexed { index, (value, label) ->
                                val checked = sort == value
                                NokoToggleButton(
                                    checked = checked,
                                    onCheckedChange = {
                                        if (it) scope.launch { SettingsManager.setCharacterPickerSort(value) }
                                    },
                                    position = nokoButtonPositionForIndex(index, sortOptions.size),
                                    label = label,
                                    modifier = Modifier.weight(1f)
                                ) {
                                    Text(label, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                }
                            }
                        }
                    }
                }
            }

            // An empty source list and a search with no matches share this slot but get different
            // messages and icons.
            if (entries.isEmpty() || filteredEntries.isEmpty()) {
                item {
                    NokoEmptyState(
                        message = stringResource(
                            if (entries.isEmpty()) {
                                Res.string.picker_empty
                            } else {
                                Res.string.picker_no_matches
                            }
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(180.dp),
                        icon = if (entries.isEmpty()) {
                            Icons.Rounded.Person
                        } else {
                            Icons.Rounded.Search
                        }
                    )
                }
            } else {
                // Entry ids become lazy-list keys, so they must be unique within entries. Compose
                // rejects duplicate keys in a LazyColumn.
                items(filteredEntries, key = { it.id }) { entry ->
                    PersonaPickerItem(
                        entry = entry,
                        selected = entry.id == selectedId,
                        inGroupSelection = entry.id in groupSelection,
                        groupSelection = groupSelection,
                        groupMode = groupModeState,
                        onShowInExplore = onShowInExplore,
                        onSelect = onSelect,
                        onToggleGroup = { selected ->
                            if (selected) {
                                // Guards against adding an id twice and enforces GROUP_CAST_MAX. A
                                // tap past the cap leaves the selection unchanged.
                                if (entry.id !in groupSelection && groupSelection.size < GROUP_CAST_MAX) {
                                    groupSelection.add(entry.id)
                                }
                            } else {
                                // Removing an id that isn't in the list does nothing, so repeated
                                // deselects are harmless.
                                groupSelection.remove(entry.id)
                            }
                        }
                    )
                }
            }
        }
    }
}
