package chat.noko.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonGroupScope
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_add
import chat.noko.shared.resources.persona_list_characters_heading
import chat.noko.shared.resources.persona_list_drafts_heading
import chat.noko.shared.resources.persona_list_search_characters
import chat.noko.shared.resources.persona_list_search_personas
import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.NokoActionButton
import chat.noko.ui.components.NokoAdaptiveTopBar
import chat.noko.ui.components.NokoSearchField
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.platform.BiometricAuthenticator
import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource

@Composable
private fun PersonaListTopBar(
    selection: chat.noko.ui.util.SelectionModeState,
    title: String,
    onBack: () -> Unit,
    type: PersonaType,
    onImport: (String) -> Unit,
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
    // Title, back/selection actions and the tool row are split across the bar's leading, trailing
    // and actions slots.
    NokoAdaptiveTopBar(
        leading = {
            topBarTitleContent(selection, title)
        },
        trailing = {
            topBarActionsContent(selection, haptics, onBack)
        },
        actions = {
            topBarRowContent(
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
    onBarFab: ((() -> Unit) -> Unit)?,
    canCreate: Boolean,
    haptics: NokoHaptics,
    onCreate: () -> Unit,
) {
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
    haptics.tap()
    // Haptics fire on every tap, but state resets only on an actual tab change. Selection and
    // query are cleared before the tab flips, so neither carries over into the other tab's list.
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
    exportTargets: MutableState<List<PersonaEntry>?>,
    showPassphraseDialog: MutableState<Boolean>,
    exportBiomTitleOne: String,
    exportBiomTitleCount: String,
    biometric: BiometricAuthenticator,
    exportBiomSubtitle: String,
    commonCancelLabel: String,
) {
    haptics.tap()
    // Export always goes through requestExportWithBiometric with only the ready entries. Drafts
    // are never passed to export.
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
    haptics.tap()
    // Both lists are replaced, not appended, so any earlier pending set is dropped. Nothing is
    // deleted here.
    bulkDeleteTargets.value = selectedReady
    bulkDeleteDrafts.value = selectedDrafts
}

private fun ButtonGroupScope.barActionButtons(
    actions: List<BarAction>,
    destructiveColors: ButtonColors,
) {
    // Each button's group position comes from its index and the list size, so reordering or
    // filtering actions changes the shapes. weight(1f) gives every button an equal share of the
    // row. Non-destructive actions pass null colors.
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
    onShowInExplore: (String) -> Unit,
) {
    if (splitSections) {
        // The drafts heading appears whenever sections are split, even with no drafts. The
        // characters heading below appears only when entries remain after filtering.
        item(key = "drafts-heading") {
            Text(stringResource(Res.string.persona_list_drafts_heading))
        }
    }
    // Keys must be unique across the whole lazy list, headings included. Drafts are keyed through
    // draftSelectionId and entries by their raw id, so the literal heading keys must never equal
    // either.
    itemsIndexed(filteredDrafts, key = { _, draft -> draftSelectionId(draft.id) }) { index, draft ->
        DraftListItem(index, draft, selection, filteredDrafts, haptics, onEdit)
    }
    if (splitSections && filteredEntries.isNotEmpty()) {
        item(key = "characters-heading") {
            Text(stringResource(Res.string.persona_list_characters_heading))
        }
    }
    itemsIndexed(filteredEntries, key = { _, entry -> entry.id }) { index, entry ->
        PersonaListItem(index, entry, selection, filteredEntries, haptics, onEdit, type, onShowInExplore)
    }
}
