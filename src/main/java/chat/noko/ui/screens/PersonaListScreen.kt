package chat.noko.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_add
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.error_generic
import chat.noko.shared.resources.persona_list_bulk_delete_phrase
import chat.noko.shared.resources.persona_list_bulk_delete_phrase_personas
import chat.noko.shared.resources.persona_list_delete_characters_title
import chat.noko.shared.resources.persona_list_delete_personas_title
import chat.noko.shared.resources.persona_list_export_biometric_subtitle
import chat.noko.shared.resources.persona_list_export_biometric_title_count
import chat.noko.shared.resources.persona_list_export_biometric_title_one
import chat.noko.shared.resources.persona_list_title_characters
import chat.noko.shared.resources.persona_list_title_personas
import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterAuthoringDraftStore
import chat.noko.ui.components.CharacterDraftLoadState
import chat.noko.ui.components.CountdownDeleteDialog
import chat.noko.ui.components.ExportPassphraseDialog
import chat.noko.ui.components.NokoBarFab
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.platform.rememberBiometricAuthenticator
import chat.noko.ui.platform.rememberFilePicker
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.util.rememberSelectionMode
import org.jetbrains.compose.resources.stringResource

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
    // Seeding with the current entries means the first frame shows the stored list rather than an
    // empty one before the flow emits.
    val entries by (if (type == PersonaType.PERSONA) SettingsManager.personas else SettingsManager.characters).collectAsState(SettingsManager.getEntries(type))
    val biometricAuth by SettingsManager.biometricAuth.collectAsState(false)
    val draftStore = CharacterAuthoringDraftStore.shared
    val characterDrafts by draftStore.drafts.collectAsState()
    val draftLoadState by draftStore.loadState.collectAsState()
    // Only the character list uses drafts, so only it triggers loading. Switching type re-runs the
    // check.
    LaunchedEffect(type, draftStore) {
        if (type == PersonaType.CHARACTER) draftStore.initialize()
    }
    // Persona lists ignore drafts entirely, so neither the filtering nor the counts below include
    // them.
    val drafts = if (type == PersonaType.CHARACTER) characterDrafts else emptyList()
    // Personas can always be created. Characters can be created only once the draft store reports
    // READY, so a new draft cannot be started before existing drafts have loaded.
    val canCreate = type != PersonaType.CHARACTER || draftLoadState == CharacterDraftLoadState.READY
    // A character with a draft of the same id is listed only as that draft. For example, entries
    // a, b, c with a draft b give visible entries a, c, plus draft b.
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
    val exportBiomTitleOne = stringResource(Res.string.persona_list_export_biometric_title_one)
    val exportBiomTitleCount = stringResource(Res.string.persona_list_export_biometric_title_count, 0)
    val exportBiomSubtitle = stringResource(Res.string.persona_list_export_biometric_subtitle)
    val commonCancelLabel = stringResource(Res.string.common_cancel)
    val focusManager = LocalFocusManager.current

    var searchQuery by remember { mutableStateOf("") }
    var searchActive by remember { mutableStateOf(false) }
    // The query is cleared along with the flag, so reopening search starts empty instead of
    // silently filtering with an old query.
    fun closeSearch() {
        searchActive = false
        searchQuery = ""
    }
    var manageOpen by remember { mutableStateOf(false) }
    val selection = rememberSelectionMode()

    // The tab needs both a character list and a caller that can handle the explore action.
    val showExploreTab = type == PersonaType.CHARACTER && onShowInExplore != null
    var onExploreTab by remember { mutableStateOf(false) }

    // Publish the primary create FAB to the bar overlay, hidden during selection, on the Explore
    // tab or while creation is unavailable. `currentCreate` keeps the latest creator handed to the
    // bar without re-keying the publish effect.
    if (onBarFab != null) {
        val newLabel = stringResource(Res.string.common_add)
        val currentCreate by rememberUpdatedState(onCreate)
        // These keys are exactly the inputs that decide whether a FAB is shown, so any change
        // re-publishes it. onCreate is deliberately left out of the keys.
        DisposableEffect(selection.isActive, newLabel, onExploreTab, canCreate) {
            onBarFab(
                if (selection.isActive || onExploreTab || !canCreate) {
                    null
                } else {
                    NokoBarFab(label = newLabel, icon = { Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp)) }, onClick = currentCreate)
                },
            )
            // Clearing on dispose runs before every re-publish on a key change and when the screen
            // leaves composition. Without it, the bar would keep a FAB that points at this screen.
            onDispose { onBarFab(null) }
        }
    }

    // Bulk-delete staging; drives the countdown dialog below.
    var bulkDeleteTargets by remember { mutableStateOf<List<PersonaEntry>>(emptyList()) }
    var bulkDeleteDrafts by remember { mutableStateOf<List<CharacterAuthoringDraft>>(emptyList()) }
    var exportTargets by remember { mutableStateOf<List<PersonaEntry>>(emptyList()) }
    var deletionError by remember { mutableStateOf<String?>(null) }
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
        if (onExploreTab) closeSearch()
        if (onExploreTab || selection.isActive) manageOpen = false
    }

    // The export passphrase is held here and passed to exportWithPassphrase, which can update it
    // and close the dialog through the supplied callbacks.
    var showPassphraseDialog by remember { mutableStateOf(false) }
    var exportPassphrase by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            PersonaListTopBar(selection, title, haptics, onBack, type, onImport, visibleEntries, onExploreTab, onExploreTabChange = { onExploreTab = it }, searchActive, onSearchActive = { searchActive = it }, searchQuery, onSearchQueryChange = { searchQuery = it }, manageOpen, onManageOpenChange = { manageOpen = it }, scope, picker, biometricAuth, exportBiomTitleOne, exportBiomTitleCount, biometric, exportBiomSubtitle, commonCancelLabel, entries, exportTargets, onExportTargetsChange = { exportTargets = it }, showPassphraseDialog, onShowPassphraseDialogChange = { showPassphraseDialog = it })
        },
        floatingActionButton = {
            PersonaListFab(selection, onBarFab, canCreate, haptics, onCreate)
        },
    ) { padding ->
        PersonaListContent(showExploreTab, haptics, selection, onShowInExplore, visibleEntries, drafts, type, onEdit, onExploreTab, onExploreTabChange = { onExploreTab = it }, searchQuery, onSearchQueryChange = { searchQuery = it }, draftLoadState, deletionError, onDeletionErrorChange = { deletionError = it }, biometricAuth, scope, exportBiomTitleOne, exportBiomTitleCount, biometric, exportBiomSubtitle, commonCancelLabel, exportTargets, onExportTargetsChange = { exportTargets = it }, showPassphraseDialog, onShowPassphraseDialogChange = { showPassphraseDialog = it }, bulkDeleteTargets, onBulkDeleteTargetsChange = { bulkDeleteTargets = it }, bulkDeleteDrafts, onBulkDeleteDraftsChange = { bulkDeleteDrafts = it }, searchActive, onSearchActiveChange = { searchActive = it }, focusManager, padding)
    }

    // Bulk-delete confirmation.
    if (bulkDeleteTargets.isNotEmpty() || bulkDeleteDrafts.isNotEmpty()) {
        // Entries and drafts are counted together, because one bulk delete can stage both.
        val count = bulkDeleteTargets.size + bulkDeleteDrafts.size
        // "All" needs every visible entry and every draft selected, and at least 5 items.
        // Selecting 5 of 5 counts as all, while 4 of 4 does not, so small lists keep the lighter
        // dialog.
        val isAll = count == visibleEntries.size + drafts.size && count >= 5
        // Recent chats are collected only while the dialog is up, so the body can relate the
        // targeted entries to existing chats.
        val recentChats by ChatStorage.recentChats.collectAsState()
        val titlePlural = if (type == PersonaType.CHARACTER) Res.plurals.persona_list_delete_characters_title else Res.plurals.persona_list_delete_personas_title
        val bulkPhrase = if (type == PersonaType.CHARACTER) Res.string.persona_list_bulk_delete_phrase else Res.string.persona_list_bulk_delete_phrase_personas
        // Dismissing empties both staged lists, which makes the condition above false and removes
        // the dialog.
        CountdownDeleteDialog(
            isAll,
            title = { BulkDeleteTitle(isAll, titlePlural, count) },
            body = { BulkDeleteBody(isAll, bulkPhrase, count, recentChats, bulkDeleteTargets, type) },
            quitMidCountdown = {
                confirmBulkDelete(haptics, selection, scope, bulkDeleteTargets, onBulkDeleteTargetsChange = { bulkDeleteTargets = it }, bulkDeleteDrafts, onBulkDeleteDraftsChange = { bulkDeleteDrafts = it }, deletionError, onDeletionErrorChange = { deletionError = it }, draftStore, genericError)
            },
            onDismiss = {
                bulkDeleteTargets = emptyList()
                bulkDeleteDrafts = emptyList()
            },
        )
    }

    // Passphrase dialog for exporting the staged entries.
    if (showPassphraseDialog && exportTargets.isNotEmpty()) {
        // The dialog needs both the flag and a non-empty target list. Dismissing clears both, so a
        // leftover flag cannot reopen it with nothing to export.
        ExportPassphraseDialog(
            count = exportTargets.size,
            onConfirm = { passphrase ->
                exportWithPassphrase(scope, exportPassphrase, onExportPassphraseChange = { exportPassphrase = it }, showPassphraseDialog, onShowPassphraseDialogChange = { showPassphraseDialog = it }, exportTargets, onExportTargetsChange = { exportTargets = it }, picker, haptics, passphrase)
            },
            onDismiss = {
                showPassphraseDialog = false
                exportTargets = emptyList()
            },
        )
    }
}
