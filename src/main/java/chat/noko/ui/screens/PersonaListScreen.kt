/*
 * Shows the list screen for saved personas or characters, with character drafts, search,
 * multi-select bulk delete and export, and an optional Explore tab for characters.
 * PersonaListScreen creates every piece of UI state as a MutableState holder and passes the
 * holders down to the top bar, content and dialog helpers. Those helpers read and write the same
 * holders rather than taking callbacks. Deleting starts in the selection bar, goes through
 * onDeleteSelected into the staged target lists that open the countdown dialog, and ends in
 * bulkDeleteConfirmed. Exporting goes through requestExportWithBiometric and startExport into the
 * passphrase dialog, then exportConfirmed. Drafts share one selection set with saved entries
 * through the "draft:" ids from draftSelectionId.
 */
package chat.noko.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonGroupScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import chat.noko.ui.components.nokoListItemShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.explore_submit_source_file
import chat.noko.shared.resources.common_export
import chat.noko.shared.resources.character_draft_integrity_error
import chat.noko.shared.resources.character_search_placeholder
import chat.noko.shared.resources.characters_scope_explore
import chat.noko.shared.resources.characters_scope_local
import chat.noko.shared.resources.common_add
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.common_more
import chat.noko.shared.resources.common_undone
import chat.noko.shared.resources.error_generic
import chat.noko.shared.resources.home_delete_count
import chat.noko.shared.resources.home_selected_count
import chat.noko.shared.resources.persona_list_bulk_delete_phrase
import chat.noko.shared.resources.persona_list_bulk_delete_phrase_personas
import chat.noko.shared.resources.persona_list_bulk_delete_post
import chat.noko.shared.resources.persona_list_bulk_delete_pre
import chat.noko.shared.resources.persona_list_characters_heading
import chat.noko.shared.resources.persona_list_chats_count
import chat.noko.shared.resources.persona_list_delete_all_title
import chat.noko.shared.resources.persona_list_delete_characters_title
import chat.noko.shared.resources.persona_list_delete_personas_title
import chat.noko.shared.resources.persona_list_drafts_heading
import chat.noko.shared.resources.persona_list_empty_characters
import chat.noko.shared.resources.persona_list_empty_personas
import chat.noko.shared.resources.persona_list_export_biometric_subtitle
import chat.noko.shared.resources.persona_list_export_biometric_title_count
import chat.noko.shared.resources.persona_list_export_biometric_title_one
import chat.noko.shared.resources.persona_list_export_count
import chat.noko.shared.resources.persona_list_search_characters
import chat.noko.shared.resources.persona_list_search_personas
import chat.noko.shared.resources.persona_list_title_characters
import chat.noko.shared.resources.persona_list_title_personas
import chat.noko.shared.resources.persona_search_placeholder
import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterAuthoringDraftStore
import chat.noko.ui.components.CharacterDraftLoadState
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.CountdownDeleteDialog
import chat.noko.ui.components.ExportPassphraseDialog
import chat.noko.ui.components.LocalNokoBottomBarInset
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.NokoActionButton
import chat.noko.ui.components.NokoAdaptiveTopBar
import chat.noko.ui.components.NokoAvatar
import chat.noko.ui.components.NokoBackNavButton
import chat.noko.ui.components.NokoBarFab
import chat.noko.ui.components.NokoButtonPosition
import chat.noko.ui.components.NokoDropdown
import chat.noko.ui.components.NokoEmptyState
import chat.noko.ui.components.NokoErrorText
import chat.noko.ui.components.NokoGroupIconButton
import chat.noko.ui.components.NokoSearchField
import chat.noko.ui.components.NokoToggleButton
import chat.noko.ui.components.NokoToggleButtonGroup
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.components.nokoContentFrame
import chat.noko.ui.components.retryPendingDiscards
import chat.noko.ui.components.retryPostPersistenceCleanup
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.defaultVisibilityEnter
import chat.noko.ui.motion.defaultVisibilityExit
import chat.noko.ui.platform.BiometricAuthenticator
import chat.noko.ui.platform.BiometricResult
import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.rememberBiometricAuthenticator
import chat.noko.ui.platform.rememberFilePicker
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.util.SelectionModeState
import chat.noko.ui.util.rememberSelectionMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Wires the shared state into the top bar, the FAB slot, the content column and the two dialogs.
 * When onBarFab is supplied, the create action is published to the parent bar and this screen's
 * own FAB is not drawn. When onImport is null, the import menu item is left out.
 */
@Composable
fun PersonaListScreen(
    type: PersonaType,
    onBack: () -> Unit,
    onEdit: (String) -> Unit,
    onCreate: () -> Unit,
    onImport: ((ByteArray) -> Unit)? = null,
    onBarFab: ((NokoBarFab?) -> Unit)? = null,
    /** When supplied, characters show an "Explore" tab next to "My characters". Null (default)
     *  leaves the screen unchanged. */
    onShowInExplore: ((characterId: String) -> Unit)? = null,
) {
    val title = stringResource(if (type == PersonaType.PERSONA) Res.string.persona_list_title_personas else Res.string.persona_list_title_characters)
    // Collects the flow that matches the type. It is seeded with SettingsManager.getEntries(type),
    // so the first composition already has that list instead of waiting for the flow to emit.
    val entriesState = (if (type == PersonaType.PERSONA) SettingsManager.personas else SettingsManager.characters).collectAsState(SettingsManager.getEntries(type))
    val entries by entriesState
    // Reads false until the flow delivers a value. requestExportWithBiometric skips the prompt
    // whenever this reads false.
    val biometricAuthState = SettingsManager.biometricAuth.collectAsState(false)
    // The shared draft store is read for both types, but its drafts are used only for characters
    // (see drafts below).
    val draftStore = CharacterAuthoringDraftStore.shared
    val characterDrafts by draftStore.drafts.collectAsState()
    val draftLoadStateState = draftStore.loadState.collectAsState()
    val draftLoadState by draftLoadStateState
    // Loads drafts only for the character list. Keying on type and draftStore re-runs the load if
    // either changes. Until the load state reaches READY, canCreate keeps the create actions
    // hidden.
    LaunchedEffect(type, draftStore) {
        if (type == PersonaType.CHARACTER) draftStore.initialize()
    }
    val drafts = if (type == PersonaType.CHARACTER) characterDrafts else emptyList()
    // Personas can always be created. Characters can be created only while the draft store reports
    // READY, so every other load state hides both the screen FAB and the bar FAB.
    val canCreate = type != PersonaType.CHARACTER || draftLoadState == CharacterDraftLoadState.READY
    // Hides saved characters whose id matches a draft, so each one appears once, under the drafts.
    // For example, entries a and b plus a draft with id b leave only a in this list, and b shows
    // in the draft section.
    val visibleEntries = if (type == PersonaType.CHARACTER) {
        val draftIds = drafts.mapTo(mutableSetOf()) { it.id }
        entries.filterNot { draftIds.contains(it.id) }
    } else {
        entries
    }
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val picker = rememberFilePicker()
    val biometric = rememberBiometricAuthenticator()
    // Strings are resolved here because the biometric prompt and the delete run inside coroutines,
    // where the composable stringResource cannot be called.
    val exportBiomTitleOne = stringResource(Res.string.persona_list_export_biometric_title_one)
    val exportBiomTitleCount = stringResource(Res.string.persona_list_export_biometric_title_count)
    val exportBiomSubtitle = stringResource(Res.string.persona_list_export_biometric_subtitle)
    val commonCancelLabel = stringResource(Res.string.common_cancel)
    val focusManager = LocalFocusManager.current

    // Search state is kept as MutableState objects, not just delegated vars, so the holder itself
    // can be handed to helpers that write it directly.
    val searchQueryState = remember { mutableStateOf("") }
    var searchQuery by searchQueryState
    val searchActiveState = remember { mutableStateOf(false) }
    var searchActive by searchActiveState
    // Hides the field and drops the query together, so a reopened field starts empty and the list
    // is no longer filtered.
    fun closeSearch() {
        searchActive = false
        searchQuery = ""
    }
    // Opens and closes the manage dropdown under the top-bar overflow toggle.
    val manageOpenState = remember { mutableStateOf(false) }
    var manageOpen by manageOpenState
    val selection = rememberSelectionMode()

    // The Explore tab exists only for characters and only when the parent can show a character in
    // Explore.
    val showExploreTab = type == PersonaType.CHARACTER && onShowInExplore != null
    // Tracks whether the Explore tab is the active tab. It is written through onExploreTabToggle
    // from the tab row.
    val onExploreTabState = remember { mutableStateOf(false) }
    var onExploreTab by onExploreTabState

    // Publish the primary create FAB to the bar overlay, hidden during selection, on the Explore
    // tab or while creation is unavailable. `currentCreate` keeps the latest creator handed to the
    // bar without re-keying the publish effect.
    if (onBarFab != null) {
        val newLabel = stringResource(Res.string.common_add)
        val currentCreate by rememberUpdatedState(onCreate)
        // These keys re-run the effect whenever selection mode, the label, the tab or canCreate
        // changes. onDispose first clears the old FAB, so the bar never keeps a stale one. It also
        // clears the FAB when the screen leaves composition.
        DisposableEffect(selection.isActive, newLabel, onExploreTab, canCreate) {
            onBarFab(
                if (selection.isActive || onExploreTab || !canCreate) {
                    null
                } else {
                    NokoBarFab(Icons.Filled.Add, newLabel, currentCreate)
                },
            )
            onDispose { onBarFab(null) }
        }
    }

    // Bulk-delete staging; drives the countdown dialog below.
    val bulkDeleteTargetsState = remember { mutableStateOf<List<PersonaEntry>>(emptyList()) }
    var bulkDeleteTargets by bulkDeleteTargetsState
    // Drafts are staged apart from saved entries because bulkDeleteConfirmed passes them to
    // deleteCharacters as their own list, along with the draft store.
    val bulkDeleteDraftsState = remember { mutableStateOf<List<CharacterAuthoringDraft>>(emptyList()) }
    var bulkDeleteDrafts by bulkDeleteDraftsState
    // The passphrase dialog opens only when this list is non-empty and showPassphraseDialog is
    // also true.
    val exportTargetsState = remember { mutableStateOf<List<PersonaEntry>>(emptyList()) }
    var exportTargets by exportTargetsState
    // Message shown by NokoErrorText in the content area. A draft-integrity load error takes
    // precedence over it.
    val deletionErrorState = remember { mutableStateOf<String?>(null) }
    // Resolved during composition so the deletion coroutine can report a failure without calling a
    // composable.
    val genericError = stringResource(Res.string.error_generic)

    // OS back: close an active selection/search before popping the list.
    PaneBackHandler(
        selection.isActive || searchActive,
        onBack = {
            if (selection.isActive) selection.clear() else closeSearch()
        },
    )

    // Switching to the Explore tab closes search; the tab or an active selection closes the
    // manage menu.
    LaunchedEffect(onExploreTab, selection.isActive) {
        // Runs whenever the tab or selection mode changes. Entering selection leaves an open
        // search field as it is but closes the manage menu.
        if (onExploreTab) closeSearch()
        if (onExploreTab || selection.isActive) manageOpen = false
    }

    // The export passphrase is held here and passed to exportConfirmed, which updates it and
    // closes the dialog through the states it is given.
    val showPassphraseDialogState = remember { mutableStateOf(false) }
    var showPassphraseDialog by showPassphraseDialogState
    // Holds the passphrase only briefly. exportConfirmed writes it, copies it into a CharArray and
    // then blanks it.
    val exportPassphraseState = remember { mutableStateOf("") }

    // The Scaffold padding is passed to PersonaListContent, which applies the top inset to its
    // column and the bottom inset as list content padding.
    Scaffold(
        topBar = {
            PersonaListTopBar(selection, title, onBack, type, onImport, visibleEntries, onExploreTabState, searchActiveState, searchQueryState, manageOpenState, haptics, scope, picker, biometricAuthState, exportBiomTitleOne, exportBiomTitleCount, biometric, exportBiomSubtitle, commonCancelLabel, entriesState, exportTargetsState, showPassphraseDialogState)
        },
        floatingActionButton = {
            PersonaListFabSlot(selection, onBarFab, canCreate, haptics, onCreate)
        },
    ) { padding ->
        PersonaListContent(showExploreTab, haptics, selection, onShowInExplore, visibleEntries, drafts, type, onEdit, onExploreTabState, searchQueryState, draftLoadStateState, deletionErrorState, biometricAuthState, scope, exportBiomTitleOne, exportBiomTitleCount, biometric, exportBiomSubtitle, commonCancelLabel, exportTargetsState, showPassphraseDialogState, bulkDeleteTargetsState, bulkDeleteDraftsState, searchActiveState, focusManager, padding)
    }

    // Bulk-delete confirmation.
    if (bulkDeleteTargets.isNotEmpty() || bulkDeleteDrafts.isNotEmpty()) {
        // Counts saved entries and drafts together, because both are deleted in one confirmation.
        val count = bulkDeleteTargets.size + bulkDeleteDrafts.size
        // The dialog uses its "delete all" form only when every visible item is staged and there
        // are at least five. For example, 6 entries plus 1 draft with all 7 staged gives true, but
        // 4 of 4 staged gives false because 4 is under 5.
        val isAll = count == visibleEntries.size + drafts.size && count >= 5
        // Collected only while the dialog is up. BulkDeleteBody uses it to count the chats each
        // staged character owns.
        val recentChats = ChatStorage.recentChats.collectAsState()
        // Picks the plural title and the highlighted phrase by type, so the wording names
        // characters or personas.
        val titlePlural = if (type == PersonaType.CHARACTER) Res.plurals.persona_list_delete_characters_title else Res.plurals.persona_list_delete_personas_title
        val bulkPhrase = if (type == PersonaType.CHARACTER) Res.string.persona_list_bulk_delete_phrase else Res.string.persona_list_bulk_delete_phrase_personas
        // Dismissing empties both staged lists, which makes the enclosing condition false and
        // removes the dialog. Confirming hands the lists to bulkDeleteConfirmed.
        CountdownDeleteDialog(
            isAll,
            title = { PersonaListTitle(isAll, titlePlural, count) },
            body = { BulkDeleteBody(isAll, bulkPhrase, count, recentChats, bulkDeleteTargetsState, type) },
            onConfirm = {
                bulkDeleteConfirmed(haptics, selection, scope, bulkDeleteTargetsState, bulkDeleteDraftsState, deletionErrorState, draftStore, genericError)
            },
            onDismiss = {
                bulkDeleteTargets = emptyList()
                bulkDeleteDrafts = emptyList()
            },
        )
    }

    // Passphrase dialog for exporting the staged entries.
    if (showPassphraseDialog && exportTargets.isNotEmpty()) {
        // Dismissing clears the flag and the staged entries, so nothing stays queued for a later
        // export.
        ExportPassphraseDialog(
            exportCount = exportTargets.size,
            onConfirm = { passphrase ->
                exportConfirmed(haptics, scope, picker, exportPassphraseState, showPassphraseDialogState, exportTargetsState, passphrase)
            },
            onDismiss = {
                showPassphraseDialog = false
                exportTargets = emptyList()
            },
        )
    }
}

/** Lets the user pick a persona file and routes its bytes to the import callback. */
private fun requestImport(
    scope: CoroutineScope,
    picker: FilePicker,
    onImport: ((bytes: ByteArray) -> Unit)?,
) {
    // Runs in a coroutine because pickFile suspends. Only png, json and nokc files are offered.
    scope.launch {
        val picked = picker.pickFile(listOf("png", "json", "nokc"))
        // A null pick result or a null onImport does nothing. Otherwise the raw file bytes go to
        // the caller unparsed.
        if (picked != null) onImport?.invoke(picked.bytes)
    }
}

/** The most-recent chat sessions. */
private fun recentChatsOf(recentChats: State<List<ChatSessionMeta>>): List<ChatSessionMeta> {
    // Returns the chat list held at the moment of the call. The value is not tracked afterwards.
    return recentChats.value
}

/**
 * Surfaces the page's "create persona" action as the bar FAB, gated off during selection, on the
 * explore tab, or when creating isn't allowed. Clears it again on dispose.
 */
private fun DisposableEffectScope.onBarFabEffect(
    onBarFab: (NokoBarFab?) -> Unit, selection: SelectionModeState, canCreate: Boolean,
    addLabel: String, onExploreTab: MutableState<Boolean>,
    currentCreate: State<() -> Unit>,
): DisposableEffectResult {
    // Works like the inline effect in PersonaListScreen but reads the tab and the creator through
    // State objects. The FAB's click lambda reads currentCreate.value when clicked, so the creator
    // current at click time runs.
    onBarFab(
        if (selection.isActive || onExploreTab.value || !canCreate) null
        else NokoBarFab(Icons.Rounded.Add, addLabel, { currentCreate.value() }),
    )
    return onDispose { onBarFab(null) }
}

/** The page title, or the selected-count string during multi-select. */
@Composable
private fun titleText(selection: SelectionModeState, title: String) {
    // During selection the title shows the total number of selected ids, which counts selected
    // drafts as well as saved entries.
    Text(if (selection.isActive) stringResource(Res.string.home_selected_count, selection.selectedIds.size) else title)
}

/** The navigation slot: clear selection while selecting, otherwise the back arrow. */
@Composable
private fun navigationIcon(selection: SelectionModeState, haptics: NokoHaptics, onBack: () -> Unit) {
    if (selection.isActive) {
        // Keyed on haptics and selection, so the same clear lambda is reused across recompositions
        // until either changes.
        val onClear = remember(haptics, selection) { {
            haptics.tap()
            selection.clear()
        } }
        IconButton(onClick = onClear, shapes = IconButtonDefaults.shapes()) {
            Icon(Icons.Rounded.Close, contentDescription = null)
        }
    } else NokoBackNavButton(onBack)
}

/** Swaps the magnifier for a close X while the in-top-bar search field is open. */
@Composable
private fun searchIcon(searchLabel: String, searchActive: MutableState<Boolean>) {
    // The content description stays the search label in both states; only the glyph changes.
    Icon(if (searchActive.value) Icons.Rounded.Close else Icons.Outlined.Search, searchLabel)
}

/** The overflow ("more actions") glyph shown on the manage toggle button. */
@Composable
private fun moreIcon(moreLabel: String) {
    Icon(Icons.Rounded.MoreVert, moreLabel)
}

/**
 * The search and overflow toggles in the top-bar button group. Each is emitted only while its
 * mode is available; a lone segment is [NokoButtonPosition.Single], otherwise the two pair up as
 * [NokoButtonPosition.Leading] and [NokoButtonPosition.Trailing].
 */
@Suppress("LongParameterList")
private fun ButtonGroupScope.toggleButtons(
    canSearch: Boolean, canManage: Boolean, searchLabel: String, headerIconColors: IconButtonColors,
    moreLabel: String, searchActive: MutableState<Boolean>,
    searchQuery: MutableState<String>, manageOpen: MutableState<Boolean>,
) {
    // Two toggles share one group, so each takes its position from whether the other one is
    // present. Search alone is Single; both together make search Leading.
    if (canSearch) {
        val position = if (canManage) NokoButtonPosition.Leading else NokoButtonPosition.Single
        // Closing goes through closeSearch, so the query is cleared along with the field. Opening
        // only sets the flag and keeps the query empty.
        NokoGroupIconButton(
            onClick = {
                if (searchActive.value) closeSearch(searchActive, searchQuery)
                else searchActive.value = true
            },
            position = position,
            modifier = Modifier.size(44.dp),
            label = searchLabel,
            colors = headerIconColors,
            icon = { searchIcon(searchLabel, searchActive) },
        )
    }
    if (canManage) {
        // Manage is Trailing when search is present and Single on its own.
        val position = if (canSearch) NokoButtonPosition.Trailing else NokoButtonPosition.Single
        // Flips the dropdown. NokoDropdown's onDismiss and the menu items close it again.
        NokoGroupIconButton(
            onClick = { manageOpen.value = !manageOpen.value },
            position = position,
            modifier = Modifier.size(44.dp),
            label = moreLabel,
            colors = headerIconColors,
            icon = { moreIcon(moreLabel) },
        )
    }
}

/**
 * The manage-sheet "export all" action: closes the sheet, then requests a biometric-gated export
 * of every persona.
 */
@Suppress("LongParameterList")
private fun exportAction(
    haptics: NokoHaptics,
    manageOpen: MutableState<Boolean>,
    entries: State<List<PersonaEntry>>,
    scope: CoroutineScope,
    biometricAuth: State<Boolean>,
    exportTargets: MutableState<List<PersonaEntry>>,
    showPassphraseDialog: MutableState<Boolean>,
    exportBiomTitleOne: String,
    exportBiomTitleCount: String,
    biometric: BiometricAuthenticator,
    exportBiomSubtitle: String,
    commonCancelLabel: String,
) {
    // The menu is closed before the export starts, so it is not still open under the biometric
    // prompt or the passphrase dialog.
    haptics.tap()
    manageOpen.value = false
    // Exports entries.value, the full list from SettingsManager. That includes saved characters
    // that are hidden from view because a draft shares their id.
    requestExportWithBiometric(
        scope, biometricAuth, exportTargets, showPassphraseDialog,
        exportBiomTitleOne, exportBiomTitleCount, biometric, exportBiomSubtitle, commonCancelLabel, haptics,
        entries.value,
    )
}

/** Items of the manage dropdown: import, and export when there is more than one entry. */
@Composable
private fun ColumnScope.dropdownMenuContent(
    onImport: ((ByteArray) -> Unit)?,
    haptics: NokoHaptics,
    scope: CoroutineScope,
    picker: FilePicker,
    biometricAuth: State<Boolean>,
    exportBiomTitleOne: String,
    exportBiomTitleCount: String,
    biometric: BiometricAuthenticator,
    exportBiomSubtitle: String,
    commonCancelLabel: String,
    entries: State<List<PersonaEntry>>,
    manageOpen: MutableState<Boolean>,
    exportTargets: MutableState<List<PersonaEntry>>,
    showPassphraseDialog: MutableState<Boolean>,
) {
    // The import item appears only when the caller accepts imported bytes. It closes the menu
    // before the picker opens.
    if (onImport != null) {
        DropdownMenuItem(
            text = { Text(stringResource(Res.string.explore_submit_source_file)) },
            onClick = {
                haptics.tap()
                writeManageOpen(manageOpen, false)
                requestImport(scope, picker, onImport)
            },
        )
    }
    // Export-all needs more than one entry in the full list. showManage counts visibleEntries
    // instead, so the menu can open with import as its only item.
    if (entries.value.size > 1) {
        DropdownMenuItem(
            text = { Text(stringResource(Res.string.common_export)) },
            onClick = {
                exportAction(haptics, manageOpen, entries, scope, biometricAuth, exportTargets, showPassphraseDialog, exportBiomTitleOne, exportBiomTitleCount, biometric, exportBiomSubtitle, commonCancelLabel)
            },
        )
    }
}

/** Top bar actions: the search and manage toggles with the manage dropdown. */
@Composable
private fun RowScope.topBarActions(
    selection: SelectionModeState,
    type: PersonaType,
    onImport: ((ByteArray) -> Unit)?,
    visibleEntries: List<PersonaEntry>,
    onExploreTab: MutableState<Boolean>,
    searchActive: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    manageOpen: MutableState<Boolean>,
    haptics: NokoHaptics,
    scope: CoroutineScope,
    picker: FilePicker,
    biometricAuth: State<Boolean>,
    exportBiomTitleOne: String,
    exportBiomTitleCount: String,
    biometric: BiometricAuthenticator,
    exportBiomSubtitle: String,
    commonCancelLabel: String,
    entries: State<List<PersonaEntry>>,
    exportTargets: MutableState<List<PersonaEntry>>,
    showPassphraseDialog: MutableState<Boolean>,
) {
    // Search is offered outside selection mode and off the Explore tab.
    val showSearch = !selection.isActive && !readOnExploreTab(onExploreTab)
    // Managing (import/export) is only offered for characters and only when there is something to do.
    val showManage = type == PersonaType.CHARACTER && !selection.isActive &&
        !readOnExploreTab(onExploreTab) && (onImport != null || visibleEntries.size > 1)
    // Returns early so no empty button group or dropdown is composed when neither toggle applies.
    if (!showSearch && !showManage) return

    // The same label serves as the search toggle's description and its close state.
    val searchLabel = if (type == PersonaType.PERSONA)
        stringResource(Res.string.persona_list_search_personas)
    else stringResource(Res.string.persona_list_search_characters)
    val moreLabel = stringResource(Res.string.common_more)
    // Both toggles share surfaceContainer and onSurface colors so they read as one header group.
    val headerIconColors = IconButtonDefaults.iconButtonColors(
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
        contentColor = MaterialTheme.colorScheme.onSurface,
    )

    // The Box anchors the dropdown to the top-start of the toggle group, so the menu opens from
    // the buttons.
    Box(contentAlignment = Alignment.TopStart) {
        NokoToggleButtonGroup {
            toggleButtons(showSearch, showManage, searchLabel, headerIconColors, moreLabel, searchActive, searchQuery, manageOpen)
        }

        NokoDropdown(
            isOpen = readManageOpen(manageOpen),
            onDismiss = { writeManageOpen(manageOpen, false) },
        ) {
            dropdownMenuContent(onImport, haptics, scope, picker, biometricAuth, exportBiomTitleOne, exportBiomTitleCount, biometric, exportBiomSubtitle, commonCancelLabel, entries, manageOpen, exportTargets, showPassphraseDialog)
        }
    }
}

@Composable
private fun PersonaListTopBar(
    selection: chat.noko.ui.util.SelectionModeState,
    title: String,
    onBack: () -> Unit,
    type: PersonaType,
    onImport: ((ByteArray) -> Unit)?,
    visibleEntries: List<PersonaEntry>,
    onExploreTab: MutableState<Boolean>,
    searchActive: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    manageOpen: MutableState<Boolean>,
    haptics: NokoHaptics,
    scope: CoroutineScope,
    picker: FilePicker,
    biometricAuth: State<Boolean>,
    exportBiomTitleOne: String,
    exportBiomTitleCount: String,
    biometric: BiometricAuthenticator,
    exportBiomSubtitle: String,
    commonCancelLabel: String,
    entries: State<List<PersonaEntry>>,
    exportTargets: MutableState<List<PersonaEntry>>,
    showPassphraseDialog: MutableState<Boolean>,
) {
    // Builds the adaptive top bar. The title and navigation slots follow selection mode, and the
    // actions slot gets the state holders unchanged.
    NokoAdaptiveTopBar(
        title = {
            titleText(selection, title)
        },
        navigationIcon = {
            navigationIcon(selection, haptics, onBack)
        },
        actions = {
            topBarActions(
                selection,
                type,
                onImport,
                visibleEntries,
                onExploreTab,
                searchActive,
                searchQuery,
                manageOpen,
                haptics,
                scope,
                picker,
                biometricAuth,
                exportBiomTitleOne,
                exportBiomTitleCount,
                biometric,
                exportBiomSubtitle,
                commonCancelLabel,
                entries,
                exportTargets,
                showPassphraseDialog,
            )
        },
    )
}

// The screen's own FAB is hidden while selecting or when the parent bar hosts the create action.
@Composable
private fun PersonaListFabSlot(
    selection: SelectionModeState,
    onBarFab: ((NokoBarFab?) -> Unit)?,
    canCreate: Boolean,
    haptics: NokoHaptics,
    onCreate: () -> Unit,
) {
    // The screen's own FAB is drawn only outside selection, when no parent bar takes the action,
    // and while canCreate is true.
    if (!selection.isActive && onBarFab == null) {
        if (canCreate) {
            FloatingActionButton(
                onClick = {
                    haptics.tap()
                    onCreate()
                },
                content = { Icon(Icons.Filled.Add, contentDescription = stringResource(Res.string.common_add)) },
            )
        }
    }
}

// Switching tabs resets the selection and the search query.
private fun onExploreTabToggle(
    haptics: NokoHaptics,
    selection: SelectionModeState,
    onExploreTab: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    value: Boolean,
) {
    // The haptic fires even when the current tab is tapped again. Only a real change clears the
    // selection and the query, so ids picked on one tab do not carry over to the other.
    haptics.tap()
    if (value != onExploreTab.value) {
        selection.clear()
        searchQuery.value = ""
        onExploreTab.value = value
    }
}

private fun onExportSelected(
    haptics: NokoHaptics,
    selectedReady: List<PersonaEntry>,
    scope: CoroutineScope,
    biometricAuth: State<Boolean>,
    exportTargets: MutableState<List<PersonaEntry>>,
    showPassphraseDialog: MutableState<Boolean>,
    exportBiomTitleOne: String,
    exportBiomTitleCount: String,
    biometric: BiometricAuthenticator,
    exportBiomSubtitle: String,
    commonCancelLabel: String,
) {
    // Exports only the selected saved entries. Selected drafts are not part of an export.
    haptics.tap()
    requestExportWithBiometric(
        scope,
        biometricAuth,
        exportTargets,
        showPassphraseDialog,
        exportBiomTitleOne,
        exportBiomTitleCount,
        biometric,
        exportBiomSubtitle,
        commonCancelLabel,
        haptics,
        selectedReady,
    )
}

private fun onDeleteSelected(
    haptics: NokoHaptics,
    selectedReady: List<PersonaEntry>,
    selectedDrafts: List<CharacterAuthoringDraft>,
    bulkDeleteTargets: MutableState<List<PersonaEntry>>,
    bulkDeleteDrafts: MutableState<List<CharacterAuthoringDraft>>,
) {
    // Filling either list opens the countdown dialog in PersonaListScreen. Nothing is deleted
    // until it is confirmed.
    haptics.tap()
    bulkDeleteTargets.value = selectedReady
    bulkDeleteDrafts.value = selectedDrafts
}

private fun ButtonGroupScope.barActionButtons(
    actions: List<BarAction>,
    destructiveColors: ButtonColors,
) {
    // Every button gets weight 1f, so the actions split the row width equally. Each button's group
    // position comes from its index and the action count.
    actions.forEachIndexed { idx, action ->
        NokoActionButton(
            action.onClick,
            nokoButtonPositionForIndex(idx, actions.size),
            action.label,
            Modifier.weight(1f),
            colors = if (action.destructive) destructiveColors else null,
        )
    }
}

@Composable
private fun AnimatedVisibilityScope.PersonaSearchBar(
    type: PersonaType,
    focusManager: FocusManager,
    searchQuery: MutableState<String>,
) {
    // The setter is remembered with no keys, so it keeps writing the holder passed on the first
    // composition.
    NokoSearchField(
        searchQuery.value,
        remember { { value: String -> searchQuery.value = value } },
        stringResource(
            if (type == PersonaType.PERSONA) {
                Res.string.persona_list_search_personas
            } else {
                Res.string.persona_list_search_characters
            }
        ),
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp),
        focusManager = focusManager,
    )
}

private fun LazyListScope.personaListItems(
    splitSections: Boolean,
    filteredDrafts: List<CharacterAuthoringDraft>,
    filteredEntries: List<PersonaEntry>,
    selection: SelectionModeState,
    haptics: NokoHaptics,
    onEdit: (String) -> Unit,
    type: PersonaType,
    onShowInExplore: ((String) -> Unit)?,
) {
    // The drafts heading appears only when drafts are listed. Without drafts, saved entries show
    // with no headings at all.
    if (splitSections) {
        item(key = "drafts-heading") {
            Text(stringResource(Res.string.persona_list_drafts_heading))
        }
    }
    // Draft keys use the "draft:" id, so a draft and a saved entry with the same raw id never
    // share a LazyColumn key.
    itemsIndexed(filteredDrafts, key = { _, draft -> draftSelectionId(draft.id) }) { index, draft ->
        DraftListItem(index, draft, selection, filteredDrafts, haptics, onEdit)
    }
    // The characters heading needs both the split and at least one saved entry, so a drafts-only
    // list has no empty section title.
    if (splitSections && filteredEntries.isNotEmpty()) {
        item(key = "characters-heading") {
            Text(stringResource(Res.string.persona_list_characters_heading))
        }
    }
    // Saved entries are keyed by their raw id. Each section works out its own item positions from
    // its own list size.
    itemsIndexed(filteredEntries, key = { _, entry -> entry.id }) { index, entry ->
        PersonaListItem(index, entry, selection, filteredEntries, haptics, onEdit, type, onShowInExplore)
    }
}

private fun bulkDeleteConfirmed(
    haptics: NokoHaptics,
    selection: SelectionModeState,
    scope: CoroutineScope,
    pendingDeletePersonas: MutableState<List<PersonaEntry>>,
    pendingDeleteDrafts: MutableState<List<CharacterAuthoringDraft>>,
    error: MutableState<String?>,
    draftStore: CharacterAuthoringDraftStore,
    genericFailure: String,
) {
    // Snapshots both staged lists before clearing them. Clearing closes the dialog, and the
    // snapshot keeps the targets for the coroutine.
    haptics.reject()
    val personas = pendingDeletePersonas.value
    val drafts = pendingDeleteDrafts.value
    pendingDeletePersonas.value = emptyList()
    pendingDeleteDrafts.value = emptyList()
    // Selection ends as soon as deletion is confirmed, before the asynchronous delete finishes.
    selection.clear()
    // The delete runs in the screen scope. Failures are reported through the error holder, using
    // the pre-resolved generic message.
    scope.launch {
        deleteCharacters(
            draftTargets = drafts, targets = personas, deletionError = error,
            draftStore = draftStore, genericError = genericFailure,
        )
    }
}

private fun exportConfirmed(
    haptics: NokoHaptics,
    scope: CoroutineScope,
    picker: FilePicker,
    exportPassphrase: MutableState<String>,
    showPassphraseDialog: MutableState<Boolean>,
    exportingPersonas: MutableState<List<PersonaEntry>>,
    passphrase: String,
) {
    // The dialog closes before the file is written, so the picker is not opened underneath it.
    exportPassphrase.value = passphrase
    showPassphraseDialog.value = false

    // A single export is named after the entry, with each character outside letters, digits, '.',
    // '_' and '-' turned into '_', cut to 50 characters. For example, "Night Owl!" becomes
    // "Night_Owl_". Three entries give "noko_characters_3".
    val defaultName = if (exportingPersonas.value.size == 1) {
        exportingPersonas.value.first().name.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(50)
    } else {
        "noko_characters_${exportingPersonas.value.size}"
    }
    val personasToExport = exportingPersonas.value
    val passphraseChars = exportPassphrase.value.toCharArray()
    // Clear the plaintext passphrase state immediately — we have the CharArray.
    exportPassphrase.value = ""

    // Gets the entries, the passphrase chars, the file name and the targets holder. The holder is
    // passed along rather than cleared here.
    scope.launch {
        exportCharacters(
            targets = personasToExport, passChars = passphraseChars,
            picker = picker, safeName = defaultName,
            haptics = haptics, exportTargets = exportingPersonas,
        )
    }
}

private fun ButtonGroupScope.characterScopeTabsGroup(
    labels: List<String>,
    onExploreTab: Boolean,
    onSelect: (Boolean) -> Unit,
) {
    // Index 0 (false) is the local scope and index 1 (true) is Explore. Only a change to checked
    // calls onSelect, so a tap that would uncheck a tab is ignored.
    listOf(false, true).forEachIndexed { idx, exploreValue ->
        val checked = exploreValue == onExploreTab
        NokoToggleButton(
            checked = checked,
            onCheckedChange = { if (it) onSelect(exploreValue) },
            position = nokoButtonPositionForIndex(idx, 2),
            labels[idx],
            modifier = Modifier.weight(1f),
        ) { Text(labels[idx], maxLines = 1) }
    }
}

/**
 * Prefix that keeps draft ids apart from saved-entry ids in the shared selection set and in the
 * list keys.
 */
private const val DRAFT_SELECTION_PREFIX = "draft:"

/**
 * For example, draft "abc" is selected and keyed as "draft:abc", while a saved entry "abc" keeps
 * the plain id.
 */
internal fun draftSelectionId(id: String): String = "$DRAFT_SELECTION_PREFIX$id"

/**
 * Returns true only if the media cleanup succeeds and the store then reports the draft deleted.
 */
internal suspend fun discardCharacterDraft(
    store: CharacterAuthoringDraftStore,
    draft: CharacterAuthoringDraft,
): Boolean {
    // Wraps the draft's media so its phase picks which cleanup path runs.
    val media = CharacterMediaDraft(draft.media)
    // Media that reached persistence needs its post-persistence cleanup retried;
    // anything earlier is cancelled and its pending discards retried.
    val cleaned = if (
        media.phase == MediaDraftPhase.CLEANUP_PENDING ||
        media.phase == MediaDraftPhase.COMPLETE
    ) {
        retryPostPersistenceCleanup(media)
    } else {
        media.cancelBeforePersistence()
        retryPendingDiscards(media)
    }
    // If cleanup fails, the draft record is kept and store.delete is not called, so the draft
    // still exists for a later attempt.
    if (!cleaned) return false
    return store.delete(draft.id)
}

@Composable
private fun CharacterScopeTabs(
    onExploreTab: Boolean,
    onSelect: (Boolean) -> Unit,
) {
    // The order matters: the toggle at index 0 is local and the one at index 1 is Explore.
    val labels = listOf(
        stringResource(Res.string.characters_scope_local),
        stringResource(Res.string.characters_scope_explore),
    )
    // The content lambda is remembered on the labels, the tab and onSelect, so it is rebuilt only
    // when one of them changes.
    NokoToggleButtonGroup(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp),
        content = remember<ButtonGroupScope.() -> Unit>(labels, onExploreTab, onSelect) {
            {
            // Index 0 is the local scope, index 1 the explore scope.
            labels.forEachIndexed { index, label ->
                toggleableItem(
                    checked = onExploreTab == (index == 1),
                    label = label,
                    onCheckedChange = { onSelect(index == 1) },
                )
            }
        }
        }
    )
}

// ---- State-slot helpers (PersonaListScreen) ----
private fun readEntries(entries: State<List<PersonaEntry>>): List<PersonaEntry> = entries.value

/**
 * Reads the biometric setting. requestExportWithBiometric uses it to decide whether to prompt.
 */
private fun readBiometricAuth(biometricAuth: State<Boolean>): Boolean = biometricAuth.value

private fun readCharacterDrafts(characterDrafts: State<List<CharacterAuthoringDraft>>): List<CharacterAuthoringDraft> =
    characterDrafts.value

private fun readDraftLoadState(draftLoadState: State<CharacterDraftLoadState>): CharacterDraftLoadState =
    draftLoadState.value

private fun readSearchQuery(searchQuery: MutableState<String>): String = searchQuery.value

private fun writeSearchQuery(searchQuery: MutableState<String>, value: String) {
    searchQuery.value = value
}

private fun readSearchActive(searchActive: MutableState<Boolean>): Boolean = searchActive.value

private fun writeSearchActive(searchActive: MutableState<Boolean>, value: Boolean) {
    searchActive.value = value
}

/**
 * NokoDropdown reads this to decide whether the manage menu is open.
 */
private fun readManageOpen(manageOpen: MutableState<Boolean>): Boolean = manageOpen.value

/**
 * The menu items and NokoDropdown's onDismiss use this to close the manage menu.
 */
private fun writeManageOpen(manageOpen: MutableState<Boolean>, value: Boolean) {
    manageOpen.value = value
}

/**
 * Clears the field's visibility and its query in one step, matching the local closeSearch in
 * PersonaListScreen.
 */
private fun closeSearch(searchActive: MutableState<Boolean>, searchQuery: MutableState<String>) {
    writeSearchActive(searchActive, false); writeSearchQuery(searchQuery, "")
}

/**
 * topBarActions uses this to hide search and manage while the Explore tab is active.
 */
private fun readOnExploreTab(onExploreTab: MutableState<Boolean>): Boolean = onExploreTab.value

private fun writeOnExploreTab(onExploreTab: MutableState<Boolean>, value: Boolean) {
    onExploreTab.value = value
}

private fun readCurrentCreate(currentCreate: State<() -> Unit>): () -> Unit = currentCreate.value

private fun readBulkDeleteTargets(bulkDeleteTargets: MutableState<List<PersonaEntry>>): List<PersonaEntry> =
    bulkDeleteTargets.value

private fun writeBulkDeleteTargets(
    bulkDeleteTargets: MutableState<List<PersonaEntry>>,
    value: List<PersonaEntry>
) {
    bulkDeleteTargets.value = value
}

private fun readBulkDeleteDrafts(bulkDeleteDrafts: MutableState<List<CharacterAuthoringDraft>>): List<CharacterAuthoringDraft> =
    bulkDeleteDrafts.value

private fun writeBulkDeleteDrafts(
    bulkDeleteDrafts: MutableState<List<CharacterAuthoringDraft>>,
    value: List<CharacterAuthoringDraft>
) {
    bulkDeleteDrafts.value = value
}

private fun readExportTargets(exportTargets: MutableState<List<PersonaEntry>>): List<PersonaEntry> =
    exportTargets.value

private fun writeExportTargets(exportTargets: MutableState<List<PersonaEntry>>, value: List<PersonaEntry>) { exportTargets.value = value }

private fun readDeletionError(deletionError: MutableState<String>): String = deletionError.value

private fun writeDeletionError(deletionError: MutableState<String>, value: String) { deletionError.value = value }

private fun readShowPassphraseDialog(showPassphraseDialog: MutableState<Boolean>): Boolean =
    showPassphraseDialog.value

private fun writeShowPassphraseDialog(showPassphraseDialog: MutableState<Boolean>, value: Boolean) {
    showPassphraseDialog.value = value
}

private fun readExportPassphrase(exportPassphrase: MutableState<String>): String = exportPassphrase.value

private fun writeExportPassphrase(exportPassphrase: MutableState<String>, value: String) {
    exportPassphrase.value = value
}

/**
 * Sets the targets before raising the dialog flag, because the dialog is shown only when both are
 * set.
 */
private fun startExport(
    exportTargets: MutableState<List<PersonaEntry>>,
    showPassphraseDialog: MutableState<Boolean>,
    targets: List<PersonaEntry>,
) {
    writeExportTargets(exportTargets, targets); writeShowPassphraseDialog(showPassphraseDialog, true)
}

/** Biometric gate before the passphrase dialog; skipped when biometric auth is off or unavailable. */
private fun requestExportWithBiometric(
    scope: CoroutineScope,
    biometricAuth: State<Boolean>,
    exportTargets: MutableState<List<PersonaEntry>>,
    showPassphraseDialog: MutableState<Boolean>,
    exportBiomTitleOne: String,
    exportBiomTitleCount: String,
    biometric: BiometricAuthenticator,
    exportBiomSubtitle: String,
    commonCancelLabel: String,
    haptics: NokoHaptics,
    targets: List<PersonaEntry>,
) {
    // With biometric auth off, the export goes straight to the passphrase dialog without a prompt.
    if (!readBiometricAuth(biometricAuth)) {
        startExport(exportTargets, showPassphraseDialog, targets); return
    }
    // The prompt runs in a coroutine because authenticate suspends until the user responds.
    scope.launch {
        // One target uses the singular title. Otherwise the literal "%1$d" in the count title is
        // replaced, so 3 targets give the count title with "3" in place of the placeholder.
        val title = if (targets.size == 1) exportBiomTitleOne else exportBiomTitleCount.replace("%1\$d", targets.size.toString())
        // Success and Unavailable both continue to the passphrase dialog. Failed only plays a
        // reject haptic and leaves nothing staged.
        when (biometric.authenticate(title, exportBiomSubtitle, commonCancelLabel)) {
            BiometricResult.Success -> startExport(exportTargets, showPassphraseDialog, targets)
            BiometricResult.Failed -> haptics.reject()
            BiometricResult.Unavailable -> startExport(exportTargets, showPassphraseDialog, targets)
        }
    }
}

// Content area of the persona list: the tab row, the selection action bar,
// the search field, and the search-filtered lists or the empty state.
@Composable
private fun PersonaListContent(
    showExploreTab: Boolean,
    haptics: NokoHaptics,
    selectionState: SelectionModeState,
    onShowInExplore: ((String) -> Unit)?,
    visibleEntries: List<PersonaEntry>,
    draftEntries: List<CharacterAuthoringDraft>,
    type: PersonaType,
    onEdit: (String) -> Unit,
    onExploreTabState: MutableState<Boolean>,
    searchQueryState: MutableState<String>,
    draftState: State<CharacterDraftLoadState>,
    deleteErrorState: MutableState<String?>,
    biometricAuthState: State<Boolean>,
    scope: CoroutineScope,
    exportBiometricTitleOne: String,
    exportBiometricTitleCount: String,
    biometric: BiometricAuthenticator,
    exportBiometricSubtitle: String,
    cancelLabel: String,
    pendingExportTargets: MutableState<List<PersonaEntry>>,
    showExportPassphraseDialog: MutableState<Boolean>,
    pendingBulkDeleteTargets: MutableState<List<PersonaEntry>>,
    pendingBulkDeleteDrafts: MutableState<List<CharacterAuthoringDraft>>,
    searchActiveState: MutableState<Boolean>,
    focusManager: FocusManager,
    paddingValues: PaddingValues,
) {
    // Only the top inset is applied here. The bottom inset goes to the LazyColumn's content
    // padding, so the list can scroll behind the bars.
    Column(
        modifier = Modifier
            .padding(top = paddingValues.calculateTopPadding())
            .nokoContentFrame(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The local/Explore tab row, shown only when showExploreTab is true.
        if (showExploreTab) {
            val exploreTab = onExploreTabState.value
            // Keyed on haptics and selection. The state holders it writes are the same objects
            // across recompositions.
            val onTabChange = remember(haptics, selectionState) {
                { explore: Boolean ->
                    onExploreTabToggle(
                        haptics, selectionState, onExploreTabState, searchQueryState, explore,
                    )
                }
            }
            CharacterScopeTabs(
                onExploreTab = exploreTab,
                onSelect = onTabChange,
            )
        }

        // The tab row is the only place here that makes this true, and it is composed only when
        // showExploreTab holds, so onShowInExplore is non-null in this branch.
        if (onExploreTabState.value) {
            MyCharactersContent(
                paddingValues,
                onShowInExplore!!,
            )
        } else {

            // A draft-integrity load error takes precedence over a deletion error. With neither
            // set, the text is null.
            NokoErrorText(
                text = if (draftState.value == CharacterDraftLoadState.ERROR) {
                    stringResource(Res.string.character_draft_integrity_error)
                } else {
                    deleteErrorState.value
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
            )

            // The action bar takes the search field's place while selecting.
            if (selectionState.isActive) {
                val destructiveColors = ButtonDefaults.filledTonalButtonColors(contentColor = MaterialTheme.colorScheme.error)
                // Filters visibleEntries rather than the search results, so a selected entry
                // hidden by the current query is still exported or deleted.
                val selectedEntries = visibleEntries.filter { selectionState.isSelected(it.id) }
                val selectedDrafts = draftEntries.filter { selectionState.isSelected(draftSelectionId(it.id)) }
                // The export count covers saved entries only, while the delete count covers every
                // selected id. For example, 2 entries and 1 draft give export 2 and delete 3.
                val exportLabel = stringResource(Res.string.persona_list_export_count, selectedEntries.size)
                val deleteLabel = stringResource(Res.string.home_delete_count, selectionState.selectedIds.size)

                val actions = buildList {
                    // Export appears only for characters with at least one selected saved entry.
                    if (type == PersonaType.CHARACTER && selectedEntries.isNotEmpty()) {
                        add(
                            BarAction(
                                exportLabel,
                                false,
                                {
                                    onExportSelected(
                                        haptics,
                                        selectedEntries,
                                        scope,
                                        biometricAuthState,
                                        pendingExportTargets,
                                        showExportPassphraseDialog,
                                        exportBiometricTitleOne,
                                        exportBiometricTitleCount,
                                        biometric,
                                        exportBiometricSubtitle,
                                        cancelLabel,
                                    )
                                },
                            ),
                        )
                    }
                    // Delete is always offered while selecting. It stages both the entries and the
                    // drafts.
                    add(
                        BarAction(
                            deleteLabel,
                            true,
                            {
                                onDeleteSelected(
                                    haptics,
                                    selectedEntries,
                                    selectedDrafts,
                                    pendingBulkDeleteTargets,
                                    pendingBulkDeleteDrafts,
                                )
                            },
                        ),
                    )
                }

                // The actions share one toggle-button group, padded like the search field.
                NokoToggleButtonGroup(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 8.dp),
                    content = { barActionButtons(actions, destructiveColors) },
                )
            }

            // The field is visible only while search is open and selection is off. Entering
            // selection hides it with the motion set's exit animation.
            AnimatedVisibility(
                visible = !selectionState.isActive && searchActiveState.value,
                enter = defaultVisibilityEnter(LocalNokoMotion.current),
                exit = defaultVisibilityExit(LocalNokoMotion.current),
            ) {
                // Closing from the field clears the query and drops focus but leaves searchActive
                // true, so the field stays visible until the top-bar toggle closes it.
                NokoSearchField(
                    query = searchQueryState.value,
                    onQueryChange = { searchQueryState.value = it },
                    onClose = {
                        searchQueryState.value = ""
                        focusManager.clearFocus()
                    },
                    placeholder = stringResource(
                        if (type == PersonaType.PERSONA) Res.string.persona_search_placeholder else Res.string.character_search_placeholder,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                )
            }

            // One query filters both drafts and saved entries.
            val query = searchQueryState.value
            // A blank query, spaces included, keeps every draft. Otherwise a draft matches when
            // its snapshot name or description contains the query, ignoring case. For example,
            // "ali" matches "Alice".
            val filteredDraft = remember(draftEntries, query) {
                query
                    .takeIf { it.isNotBlank() }
                    ?.let { needle ->
                        draftEntries.filter { draft ->
                            draft.snapshot.name.contains(needle, ignoreCase = true) ||
                                draft.snapshot.description.contains(needle, ignoreCase = true)
                        }
                    } ?: draftEntries
            }
            // The same matching rule as for drafts, applied to the entries' own name and
            // description. It is recomputed only when the list or the query changes.
            val filtered = remember(visibleEntries, query) {
                query
                    .takeIf { it.isNotBlank() }
                    ?.let { needle ->
                        visibleEntries.filter { entry ->
                            entry.name.contains(needle, ignoreCase = true) ||
                                entry.description.contains(needle, ignoreCase = true)
                        }
                    } ?: visibleEntries
            }

            // The same empty state covers an empty list and a search with no hits.
            if (filtered.isEmpty() && filteredDraft.isEmpty()) {
                NokoEmptyState(
                    message = stringResource(
                        if (type == PersonaType.PERSONA) Res.string.persona_list_empty_personas else Res.string.persona_list_empty_characters,
                    ),
                    icon = Icons.Rounded.Person,
                )
            } else {
                // The draft and character headings appear only when at least one draft survives
                // the filter.
                val includeDraftSection = filteredDraft.isNotEmpty()
                // Adds the parent bar's inset to the Scaffold's bottom padding, so the last item
                // can scroll clear of the bottom bar.
                val bottomBarInset = LocalNokoBottomBarInset.current.value.dp
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                    contentPadding = PaddingValues(bottom = paddingValues.calculateBottomPadding() + bottomBarInset),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    personaListItems(
                        splitSections = includeDraftSection,
                        filteredDrafts = filteredDraft,
                        filteredEntries = filtered,
                        selection = selectionState,
                        haptics = haptics,
                        onEdit = onEdit,
                        type = type,
                        onShowInExplore = onShowInExplore,
                    )
                }
            }
        }
    } // Column
}

@Composable
private fun PersonaListTitle(deleteAll: Boolean, titlePlural: PluralStringResource, count: Int) {
    // The "delete all" form uses its own fixed title. Otherwise the plural resource gets count
    // both to choose the form and as its format argument.
    val title = if (deleteAll) {
        stringResource(Res.string.persona_list_delete_all_title)
    } else {
        pluralStringResource(titlePlural, count, count)
    }
    Text(
        text = title
    )
}

@Composable
private fun BulkDeleteBody(
    isAll: Boolean,
    bulkPhrase: StringResource,
    count: Int,
    recentChats: State<List<ChatSessionMeta>>,
    bulkDeleteTargets: MutableState<List<PersonaEntry>>,
    type: PersonaType,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The detailed body appears only in the delete-all case. Smaller deletes show only the
        // "cannot be undone" line.
        if (isAll) {
            Text(
                buildAnnotatedString {
                    append(stringResource(Res.string.persona_list_bulk_delete_pre))
                    withStyle(
                        SpanStyle(
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.Bold,
                        ),
                    ) {
                        // The count is filled into the highlighted phrase, which is styled in
                        // error color and bold between the pre and post text.
                        append(stringResource(bulkPhrase, count))
                    }
                    append(stringResource(Res.string.persona_list_bulk_delete_post))
                },
            )

            val allChats = recentChats.value
            val targets = bulkDeleteTargets.value
            // Per-target chat counts, recomputed only when the chats or the
            // targets change. Only characters own chats; other types count 0.
            val chatCountsByTarget = remember(allChats, targets) {
                // Only characters own chats, so every persona counts 0. For example, chats for
                // character A and A and C give A=2, C=1, and B=0.
                targets.associateWith { target ->
                    if (type == PersonaType.CHARACTER) {
                        allChats.count { it.characterId == target.id }
                    } else {
                        0
                    }
                }
            }
            // The two targets with the most chats.
            val topTargets = targets
                .sortedByDescending { chatCountsByTarget[it] ?: 0 }
                .take(2)
            // Continuing that example, sorting gives A, C, B, and the top two are A and C. If both
            // had 0 chats, the whole preview would be skipped.
            val hasAnyChats = topTargets.any { (chatCountsByTarget[it] ?: 0) > 0 }
            if (hasAnyChats) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    for (target in topTargets) {
                        val chatCount = chatCountsByTarget[target] ?: 0
                        // A target with no chats is skipped even when it is one of the top two.
                        if (chatCount > 0) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                NokoAvatar(
                                    target,
                                    Icons.Rounded.Person,
                                    32,
                                    false,
                                )
                                Column(
                                    modifier = Modifier,
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Text(target.name, style = MaterialTheme.typography.bodyMedium)
                                    // chatCount both picks the plural form and fills the number.
                                    Text(
                                        text = pluralStringResource(
                                            Res.plurals.persona_list_chats_count,
                                            chatCount,
                                            chatCount,
                                        ),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // A warning line that the delete cannot be undone.
            Text(stringResource(Res.string.common_undone))
        }
    }
}

// One saved persona or character: tap edits (or toggles while selecting), long press toggles.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PersonaListItem(
    index: Int,
    entry: PersonaEntry,
    selection: SelectionModeState,
    filteredEntries: List<PersonaEntry>,
    haptics: NokoHaptics,
    onEdit: (String) -> Unit,
    type: PersonaType,
    onShowInExplore: ((String) -> Unit)?,
) {
    val isSelected = selection.isSelected(entry.id)
    // The click and long-press actions are remembered on their inputs and rebuilt only when one of
    // them changes.
    val edit = remember(selection, entry, haptics, onEdit) { PersonaEditAction(selection, entry, haptics, onEdit) }
    val toggle = remember(haptics, selection, entry) { PersonaTapToggle(haptics, selection, entry) }
    // Tap runs the edit action and long press runs the toggle. The card's shape position comes
    // from the index within the search-filtered entries, and a selected card takes the
    // secondaryContainer color.
    Card(
        modifier = Modifier.fillMaxWidth().combinedClickable(onClick = { edit() }, onLongClick = { toggle() }),
        shape = nokoListItemShape(nokoButtonPositionForIndex(index, filteredEntries.size)),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.secondaryContainer
            else MaterialTheme.colorScheme.surfaceContainer,
        ),
    ) {
        PersonaCardContent(entry, type, selection, isSelected, onShowInExplore, haptics)
    }
}

// One local character draft: tap reopens it in the editor (or toggles while selecting), long
// press toggles. Drafts share the selection set through draftSelectionId.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DraftListItem(
    index: Int,
    draft: CharacterAuthoringDraft,
    selection: SelectionModeState,
    filteredDrafts: List<CharacterAuthoringDraft>,
    haptics: NokoHaptics,
    onEdit: (String) -> Unit,
) {
    // Drafts are selected under their prefixed id, so they never clash with a saved entry that has
    // the same raw id.
    val selectionId = draftSelectionId(draft.id)
    val isSelected = selection.isSelected(selectionId)
    val toggle = remember(haptics, selection, selectionId) { ToggleSelectionAction(haptics, selection, selectionId) }
    Card(
        modifier = Modifier.fillMaxWidth().combinedClickable(
            onClick = {
                if (selection.isActive) {
                    // While selecting, a tap only toggles the draft and plays no haptic.
                    selection.toggle(selectionId)
                } else {
                    // The editor gets the raw draft id, not the prefixed selection id.
                    haptics.tap()
                    onEdit(draft.id)
                }
            },
            onLongClick = toggle,
        ),
        shape = nokoListItemShape(nokoButtonPositionForIndex(index, filteredDrafts.size)),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.secondaryContainer
            else MaterialTheme.colorScheme.surfaceContainer,
        ),
    ) {
        // The card body gets the selection state and the prefixed id so it can show and change
        // this draft's selection.
        with(PersonaListCardContent(selection, isSelected, haptics, selectionId, draft)) { Content() }
    }
}
