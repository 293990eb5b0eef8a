package chat.noko.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_more
import chat.noko.shared.resources.persona_list_search_characters
import chat.noko.shared.resources.persona_list_search_personas
import chat.noko.ui.components.NokoDropdown
import chat.noko.ui.components.NokoToggleButtonGroup
import chat.noko.ui.platform.BiometricAuthenticator
import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource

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
    exportTargets: MutableState<List<PersonaEntry>?>,
    showPassphraseDialog: MutableState<Boolean>,
) {
    // Import is offered only when a handler is supplied.
    if (onImport != null) {
        // The menu is closed before the file picker is launched.
        DropdownMenuItem(
            text = { Text(importMenuLabel) },
            onClick = {
                haptics.tap()
                setManageOpen(manageOpen, false)
                requestImport(scope, picker, onImport)
            },
        )
    }
    // Export is listed only when the full entry list holds more than one entry; with one or none,
    // only import can appear.
    if (personaListEntries(entries).size > 1) {
        DropdownMenuItem(
            text = { Text(exportMenuLabel) },
            onClick = {
                exportWithBiometricAuth(haptics, manageOpen, entries, scope, biometricAuth, exportTargets, showPassphraseDialog, exportBiomTitleOne, exportBiomTitleCount, biometric, exportBiomSubtitle, commonCancelLabel)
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
    exportTargets: MutableState<List<PersonaEntry>?>,
    showPassphraseDialog: MutableState<Boolean>,
) {
    // Search is hidden during selection mode and on the explore tab.
    val showSearch = !selection.isActive && !isOnExploreTab(onExploreTab)
    // Managing (import/export) is only offered for characters and only when there is something to do.
    val showManage = type == PersonaType.CHARACTER && !selection.isActive &&
        !isOnExploreTab(onExploreTab) && (onImport != null || visibleEntries.size > 1)
    // When neither toggle applies, nothing is emitted, so no empty group or dropdown anchor is
    // left in the bar.
    if (!showSearch && !showManage) return

    // Any type other than PERSONA gets the characters wording.
    val searchLabel = if (type == PersonaType.PERSONA)
        stringResource(Res.string.persona_list_search_personas)
    else stringResource(Res.string.persona_list_search_characters)
    val moreLabel = stringResource(Res.string.common_more)
    val headerIconColors = IconButtonDefaults.iconButtonColors(
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
        contentColor = MaterialTheme.colorScheme.onSurface,
    )

    // The dropdown shares this Box with the toggle group, so it opens from the group's top-start
    // corner.
    Box(contentAlignment = Alignment.TopStart) {
        NokoToggleButtonGroup(
            toggleContent = { buttonGroup -> toggleGroupContent(showSearch, showManage, searchLabel, headerIconColors, moreLabel, searchActive, searchQuery, manageOpen, buttonGroup) },
        )

        // Open state lives in manageOpen, so dismissing and picking an item both close it the same
        // way.
        NokoDropdown(
            isOpen = isManageOpen(manageOpen),
            onDismiss = { setManageOpen(manageOpen, false) },
        ) {
            // Export reads entries, not visibleEntries, so its threshold counts every entry.
            dropdownMenuContent(onImport, haptics, scope, picker, biometricAuth, exportBiomTitleOne, exportBiomTitleCount, biometric, exportBiomSubtitle, commonCancelLabel, entries, manageOpen, exportTargets, showPassphraseDialog)
        }
    }
}
