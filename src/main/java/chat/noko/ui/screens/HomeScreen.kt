package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Surface
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.model.ChatFolder
import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.home_delete_count
import chat.noko.shared.resources.home_folder_all
import chat.noko.shared.resources.home_new_chat
import chat.noko.shared.resources.home_recent_chats
import chat.noko.shared.resources.home_selected_count
import chat.noko.shared.resources.tab_explore
import chat.noko.shared.resources.tab_home
import chat.noko.ui.components.NokoAvatar
import chat.noko.ui.components.NokoAvatarStack
import chat.noko.ui.components.NokoEmptyState
import chat.noko.ui.components.PersonaPickerSheet
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.util.HomeSuggestionDebug
import chat.noko.ui.util.SelectionModeState
import chat.noko.ui.util.pickHomeSuggestion
import chat.noko.ui.util.chatRowPreview
import chat.noko.ui.util.rememberSelectionMode
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.setValue
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.common_delete
import chat.noko.shared.resources.common_save
import chat.noko.shared.resources.home_folder_move
import chat.noko.shared.resources.home_folder_new
import chat.noko.shared.resources.home_folder_rename
import chat.noko.shared.resources.home_unread
import chat.noko.ui.util.relativeTimeLabel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import org.jetbrains.compose.resources.stringResource

/**
 * The home list: characters with recent chats as a filter row, chat folders, and the recent chats,
 * pinned first. Tapping a chat reopens it; a long press starts selection, where chats can be
 * pinned, filed into a folder or deleted. The new-chat button opens a character picker (a long
 * press picks for a secret chat; the picker can also start a group).
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HomeScreen(
    refreshKey: Int,
    onOpenSessionById: (String?) -> Unit,
    onSpeakNowById: (String?) -> Unit,
    onGroupThreadById: (List<String>) -> Unit,
    onOpenSessionAt: (ChatSessionMeta) -> Unit,
    onGoToExplore: () -> Unit,
    onGoToCharacters: () -> Unit,
    onGoToPersonas: () -> Unit,
    onOpenCharacter: (String) -> Unit,
    compact: Boolean = false,
    showFab: Boolean = true,
    sideRailInitialNewChat: Boolean? = null,
    onSideRailNewChatConsumed: () -> Unit = {},
) {
    val haptics = rememberNokoHaptics()
    val scope = rememberCoroutineScope()
    val recentChats by ChatStorage.recentChats.collectAsState()
    val foldersState = ChatStorage.folders.collectAsState()
    val folders by foldersState
    val entries by SettingsManager.allEntries.collectAsState(initial = emptyList())
    val characters = remember(entries) { entries.filter { it.type == PersonaType.CHARACTER } }
    val entryMap = remember(entries) { entries.associateBy { it.id } }
    val selection = rememberSelectionMode()
    val selectedCharacterId = remember { mutableStateOf<String?>(null) }
    val selectedFolderId = remember { mutableStateOf<String?>(null) }
    val folderEditTarget = remember { mutableStateOf<ChatFolder?>(null) }
    // Null: no picker; false: a normal new chat; true: a secret one.
    val newChatPicker = remember { mutableStateOf<Boolean?>(null) }
    val timeTick = remember { mutableIntStateOf(0) }
    val reduceMotionState = SettingsManager.reduceMotion.collectAsState(initial = false)
    val folderChipsState = rememberLazyListState()
    val density = LocalDensity.current
    val canPullNewChat by rememberUpdatedState(characters.isNotEmpty() && !selection.isActive)
    // Pulling the list down past its top starts a new chat, as the new-chat button does.
    val newChatPull = remember(haptics, density) {
        NewChatPullConnection(
            enabled = { canPullNewChat },
            thresholdPx = { with(density) { 96.dp.toPx() } },
            reduceMotion = { reduceMotionState.value },
            onArmed = { haptics.tick() },
            onTrigger = { newChatPicker.value = false },
            onDetent = { haptics.streamTick(it) },
        )
    }
    // The chip row follows the selected folder, also when it changes off-screen.
    LaunchedEffect(selectedFolderId.value, folders) {
        if (folders.isNotEmpty()) scrollToSelectedFolder(folderChipsState, foldersState, selectedFolderId, reduceMotionState)
    }

    // The spotlight card: the days each kind was last shown are read once per visit, so noting
    // today's card doesn't swap it for another while Home is open.
    val activityDays by SettingsManager.activityDays.collectAsState(initial = emptyList())
    val selectedPersonaId by SettingsManager.selectedPersonaId.collectAsState(initial = "")
    val lastShownDay by produceState<Map<String, Long>?>(null) { value = SettingsManager.suggestionShown.first() }
    val today = remember(timeTick.intValue) { Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date }
    val picked = remember(recentChats, entries, activityDays, selectedPersonaId, lastShownDay, today) {
        lastShownDay?.let { shownDays ->
            val active = activityDays.mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }.toSet()
            val activeToday = today in active
            var streakDays = 0
            var day = if (activeToday) today else today.minus(1, DateTimeUnit.DAY)
            while (day in active) { streakDays++; day = day.minus(1, DateTimeUnit.DAY) }
            val selectedPersona = entries.firstOrNull { it.type == PersonaType.PERSONA && it.id == selectedPersonaId }
            pickHomeSuggestion(
                chats = recentChats,
                characters = characters,
                personaCount = entries.count { it.type == PersonaType.PERSONA },
                selectedPersonaBlank = selectedPersona != null && selectedPersona.description.isBlank(),
                streakDays = streakDays,
                activeToday = activeToday,
                lastShownDay = shownDays,
                todayEpochDay = today.toEpochDays().toLong(),
                now = Clock.System.now().toEpochMilliseconds(),
                salt = today.toEpochDays().toInt(),
            )
        }
    }
    LaunchedEffect(picked?.type, today) {
        picked?.let { SettingsManager.noteSuggestionShown(it.type, today.toEpochDays().toLong()) }
    }
    // Treatments can force a card; it wins over the picked one and is not noted as shown.
    val forcedSuggestion by HomeSuggestionDebug.forced.collectAsState()
    val suggestion = forcedSuggestion ?: picked
    val suggestionCard: @Composable (Modifier) -> Unit = { modifier ->
        suggestion?.let {
            HomeSuggestionCard(
                suggestion = it,
                onOpenSessionAt = onOpenSessionAt,
                onOpenSessionById = onOpenSessionById,
                onChatNow = { recentChats.firstOrNull()?.let(onOpenSessionAt) ?: run { newChatPicker.value = false } },
                onGoToExplore = onGoToExplore,
                onGoToCharacters = onGoToCharacters,
                onGoToPersonas = onGoToPersonas,
                onOpenCharacter = onOpenCharacter,
                modifier = modifier,
            )
        }
    }

    // A new-chat request from the rail opens the picker once.
    LaunchedEffect(sideRailInitialNewChat) {
        if (sideRailInitialNewChat != null) {
            newChatPicker.value = sideRailInitialNewChat
            onSideRailNewChatConsumed()
        }
    }
    // Home tapped again: drop the filters and the selection.
    LaunchedEffect(refreshKey) {
        if (refreshKey > 0) {
            selectedCharacterId.value = null
            selectedFolderId.value = null
            selection.clear()
        }
        timeTick.intValue++
    }

    // Characters that have chats, newest first, for the filter row: (id, name, avatar).
    val chatCharacters = remember(recentChats) {
        recentChats.distinctBy { it.characterId }.map { Triple(it.characterId, it.characterName, it.avatarFileName.orEmpty()) }
    }
    val shown = recentChats.filter { meta ->
        (selectedCharacterId.value == null || meta.characterId == selectedCharacterId.value) &&
            (selectedFolderId.value == null || meta.folderId == selectedFolderId.value)
    }.sortedByDescending { it.pinned }
    val firstPinnedId = shown.firstOrNull { it.pinned }?.id
    val firstUnpinnedId = shown.firstOrNull { !it.pinned }?.id
    val itemContent = RecentChatItemContent(
        items = shown,
        selection = selection,
        showPinnedLabel = firstPinnedId != null,
        firstPinnedId = firstPinnedId,
        firstUnpinnedId = firstUnpinnedId,
        haptics = haptics,
        onOpenRecentChat = onOpenSessionAt,
        entryMap = entryMap,
        timeTick = timeTick,
    )
    val avatarLive = remember(entries) { entries.associate { it.id to it.avatarFileName.orEmpty() } }
    val characterItem = HomeScreenItemContent(chatCharacters, haptics, selectedCharacterId, avatarLive)

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            if (selection.isActive) {
                HomeSelectionBar(selection, folders, haptics, onDone = { selection.clear() }, scope = scope)
            } else {
                Row(
                    Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp, top = 16.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(Res.string.tab_home),
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.weight(1f),
                    )
                    if (showFab) {
                        NewChatFab(
                            label = stringResource(Res.string.home_new_chat),
                            canStartChat = characters.isNotEmpty(),
                            onTap = { newChatPicker.value = false },
                            onLongPressTap = { newChatPicker.value = true },
                            railExpanded = !compact,
                        )
                    }
                }
            }
            if (recentChats.isEmpty()) {
                if (!selection.isActive) suggestionCard(Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                Column(
                    Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    NokoEmptyState(message = stringResource(Res.string.home_recent_chats), icon = Icons.Rounded.ChatBubbleOutline)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (characters.isNotEmpty()) {
                            FilledTonalButton(onClick = { newChatPicker.value = false }) { Text(stringResource(Res.string.home_new_chat)) }
                        }
                        TextButton(onClick = onGoToExplore) { Text(stringResource(Res.string.tab_explore)) }
                    }
                }
            } else {
                // The pull piece grows with the pull; armed, it shows the new-chat colours.
                if (newChatPull.pullPx > 0f) {
                    Box(
                        Modifier.fillMaxWidth().height(with(density) { newChatPull.pullPx.toDp() }).clipToBounds(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Surface(
                            shape = CircleShape,
                            color = if (newChatPull.armed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHigh,
                            contentColor = if (newChatPull.armed) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                        ) {
                            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Rounded.Add, contentDescription = null)
                                Spacer(Modifier.width(6.dp))
                                Text(stringResource(Res.string.home_new_chat), style = MaterialTheme.typography.labelLarge)
                            }
                        }
                    }
                }
                LazyColumn(
                    state = rememberLazyListState(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.nestedScroll(newChatPull),
                ) {
                    if (suggestion != null && !selection.isActive) {
                        item(key = "suggestion") { suggestionCard(Modifier.padding(bottom = 6.dp)) }
                    }
                    if (chatCharacters.size > 1) {
                        item(key = "characters") {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                items(
                                    count = chatCharacters.size,
                                    key = HomeScreenKeyLookup({ it.first }, chatCharacters),
                                    contentType = HomeScreenContentTypeLookup({ "character" }, chatCharacters),
                                ) { index -> characterItem.invoke(this, index) }
                            }
                        }
                    }
                    if (folders.isNotEmpty()) {
                        item(key = "folders") {
                            LazyRow(state = folderChipsState, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The "all" chip leads the row and clears the folder filter.
                                item(key = "all") {
                                    FolderChip(
                                        name = stringResource(Res.string.home_folder_all),
                                        isSelected = selectedFolderId.value == null,
                                        onSelect = { haptics.tick(); selectedFolderId.value = null },
                                        onEdit = {},
                                    )
                                }
                                items(folders, key = { it.id }) { folder ->
                                    FolderChipItemContent(folder, selectedFolderId, folderEditTarget, haptics)
                                }
                            }
                        }
                    }
                    items(count = shown.size, key = { shown[it].id }) { index ->
                        val itemScope = this
                        // Hovering a row warms its chat, so opening it finds the messages loaded.
                        Box(Modifier.onPointerEvent(PointerEventType.Enter) { scope.prefetchChat(shown[index]) }) {
                            itemContent.invoke(itemScope, index)
                        }
                    }
                }
            }
        }
    }

    newChatPicker.value?.let { secret ->
        PersonaPickerSheet(
            title = stringResource(Res.string.home_new_chat),
            entries = characters,
            selectedId = null,
            onSelect = { entry: PersonaEntry ->
                newChatPicker.value = null
                if (secret) onSpeakNowById(entry.id) else onOpenSessionById(entry.id)
            },
            onDismiss = { newChatPicker.value = null },
            sortable = true,
            onStartGroup = { cast ->
                newChatPicker.value = null
                onGroupThreadById(cast.map { it.id })
            },
        )
    }
    folderEditTarget.value?.let { folder ->
        FolderEditDialog(folder, onDismiss = { folderEditTarget.value = null }, scope = scope, selectedFolderId = selectedFolderId)
    }
}

/** The row shown while chats are selected: count, pin, file into a folder, delete. */
@Composable
private fun HomeSelectionBar(
    selection: SelectionModeState,
    folders: List<ChatFolder>,
    haptics: NokoHaptics,
    onDone: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
) {
    val ids = selection.selectedIds.toSet()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onDone) { Icon(Icons.Rounded.Close, contentDescription = null) }
        Text(
            stringResource(Res.string.home_selected_count, ids.size),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = {
            haptics.tap()
            scope.launch { togglePinnedIds(ids) }
            onDone()
        }) { Icon(Icons.Rounded.PushPin, contentDescription = null) }
        FolderMoveMenu(folders, ids, scope, onDone)
        TextButton(onClick = {
            haptics.confirm()
            scope.launch { ChatStorage.deleteChats(ids) }
            onDone()
        }) {
            Icon(Icons.Rounded.Delete, contentDescription = null)
            Spacer(Modifier.width(4.dp))
            Text(stringResource(Res.string.home_delete_count, ids.size))
        }
    }
}

/** The body of one recent-chat row: avatars of the cast, name, last line, time and unread mark. */
@Composable
internal fun RecentChatContent(
    selection: SelectionModeState,
    selected: Boolean,
    haptics: NokoHaptics,
    session: ChatSessionMeta,
    entryMap: Map<String, PersonaEntry>,
    timeTick: androidx.compose.runtime.MutableState<Int>,
) {
    val shownIds = session.castCharacterIds.ifEmpty { listOf(session.characterId) }.take(3)
    // Read so the relative time is recomputed on each tick.
    val tick = timeTick.value
    val time = remember(session.updatedAt, tick) {
        relativeTimeLabel(kotlin.time.Instant.fromEpochMilliseconds(session.updatedAt).toString())
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            if (shownIds.size > 1) {
                NokoAvatarStack(count = shownIds.size, size = 32) { RecentChatAvatar(shownIds, entryMap, session).invoke(it) }
            } else {
                val entry = entryMap[session.characterId]
                NokoAvatar(
                    name = entry?.name ?: session.characterName,
                    avatarFileName = entry?.avatarFileName ?: session.avatarFileName,
                    fallbackIcon = Icons.Rounded.SmartToy,
                    size = 48,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                shownIds.joinToString { entryMap[it]?.name ?: session.characterName },
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                chatRowPreview(session),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(time, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (session.hasUnread && !selected) {
                Box(
                    Modifier.padding(top = 6.dp).size(10.dp)
                        .semantics(properties = UnreadDescription(stringResource(Res.string.home_unread))),
                ) {
                    androidx.compose.material3.Badge()
                }
            }
        }
    }
}

/** Files the selected chats into an existing folder or a new one. */
@Composable
private fun FolderMoveMenu(
    folders: List<ChatFolder>,
    ids: Set<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    onDone: () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    var naming by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Rounded.Folder, contentDescription = stringResource(Res.string.home_folder_move)) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            folders.forEach { folder ->
                DropdownMenuItem(text = { Text(folder.name) }, onClick = {
                    open = false
                    scope.launch(block = SetChatsFolderAction(ids, folder.id))
                    onDone()
                })
            }
            DropdownMenuItem(text = { Text(stringResource(Res.string.home_folder_new)) }, onClick = {
                open = false
                naming = true
            })
        }
    }
    if (naming) {
        val name = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { naming = false },
            title = { Text(stringResource(Res.string.home_folder_new)) },
            text = { OutlinedTextField(name.value, { name.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(enabled = name.value.isNotBlank(), onClick = {
                    naming = false
                    scope.createFolderAndMove(name.value, ids)
                    onDone()
                }) { Text(stringResource(Res.string.common_save)) }
            },
            dismissButton = { TextButton(onClick = { naming = false }) { Text(stringResource(Res.string.common_cancel)) } },
        )
    }
}

/** Renames or deletes a folder (long press on its chip). */
@Composable
private fun FolderEditDialog(
    folder: ChatFolder,
    onDismiss: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    selectedFolderId: androidx.compose.runtime.MutableState<String?>,
) {
    val name = remember(folder) { mutableStateOf(folder.name) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.home_folder_rename)) },
        text = { OutlinedTextField(name.value, { name.value = it }, singleLine = true) },
        confirmButton = {
            TextButton(enabled = name.value.isNotBlank(), onClick = {
                scope.renameFolder(folder, name)
                onDismiss()
            }) { Text(stringResource(Res.string.common_save)) }
        },
        dismissButton = {
            TextButton(onClick = {
                if (selectedFolderId.value == folder.id) selectedFolderId.value = null
                scope.deleteFolder(folder)
                onDismiss()
            }) { Text(stringResource(Res.string.common_delete)) }
        },
    )
}
