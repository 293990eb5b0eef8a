package chat.noko.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.character_draft_integrity_error
import chat.noko.shared.resources.character_search_placeholder
import chat.noko.shared.resources.home_delete_count
import chat.noko.shared.resources.persona_list_delete_all_title
import chat.noko.shared.resources.persona_list_empty_characters
import chat.noko.shared.resources.persona_list_empty_personas
import chat.noko.shared.resources.persona_list_export_count
import chat.noko.shared.resources.persona_search_placeholder
import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterDraftLoadState
import chat.noko.ui.components.LocalNokoBottomBarInset
import chat.noko.ui.components.NokoEmptyState
import chat.noko.ui.components.NokoErrorText
import chat.noko.ui.components.NokoSearchField
import chat.noko.ui.components.NokoToggleButtonGroup
import chat.noko.ui.components.nokoContentFrame
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.defaultVisibilityEnter
import chat.noko.ui.motion.defaultVisibilityExit
import chat.noko.ui.platform.BiometricAuthenticator
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

// Content area of the persona list: the tab row, the selection action bar,
// the search field, and the search-filtered lists or the empty state.
@Composable
private fun PersonaListContent(
    showExploreTab: Boolean,
    haptics: NokoHaptics,
    selectionState: SelectionModeState,
    onShowInExplore: ((PersonaEntry) -> Unit)?,
    visibleEntries: List<PersonaEntry>,
    draftEntries: List<CharacterAuthoringDraft>,
    type: PersonaType,
    onEdit: (PersonaEntry) -> Unit,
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
    // Only the top padding is applied here. The bottom padding goes into the list's
    // contentPadding, so items scroll behind the bottom area instead of being clipped above it.
    Column(
        modifier = Modifier
            .padding(top = paddingValues.calculateTopPadding())
            .nokoContentFrame(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (showExploreTab) {
            val exploreTab = onExploreTabState.value
            // Keyed on haptics and selectionState, so the same lambda is reused across
            // recompositions while those are unchanged.
            val onTabChange = remember(haptics, selectionState) {
                { explore: Boolean ->
                    tabChangeAction(
                        haptics, selectionState, onExploreTabState, searchQueryState, explore,
                    )
                }
            }
            CharacterScopeTabs(
                onExploreTab = exploreTab,
                onSelect = onTabChange,
            )
        }

        // When the explore tab is selected, onShowInExplore must be non-null. The `!!` throws
        // otherwise, so callers that pass null must keep onExploreTabState false.
        if (onExploreTabState.value) {
            MyCharactersContent(
                paddingValues,
                onShowInExplore!!,
            )
        } else {

            // A draft load error takes precedence over a delete error. When neither is set, the
            // message is null.
            NokoErrorText(
                message = if (draftState.value == CharacterDraftLoadState.ERROR) {
                    stringResource(Res.string.character_draft_integrity_error)
                } else {
                    deleteErrorState.value
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
            )

            if (selectionState.isActive) {
                val destructiveColors = ButtonDefaults.filledTonalButtonColors(contentColor = MaterialTheme.colorScheme.error)
                val selectedEntries = visibleEntries.filter { selectionState.isSelected(it.id) }
                // Drafts are checked under draftSelectionId(id), not their raw id, so draft
                // selections are looked up by that key in the shared selection set.
                val selectedDrafts = draftEntries.filter { selectionState.isSelected(draftSelectionId(it.id)) }
                val exportLabel = stringResource(Res.string.persona_list_export_count, selectedEntries.size)
                // The two counts can differ. Export counts only visible saved entries, while
                // delete counts every selected id, including drafts. With 2 entries and 1 draft
                // selected, export shows 2 and delete shows 3.
                val deleteLabel = stringResource(Res.string.home_delete_count, selectionState.selectedIds.size)

                val actions = buildList {
                    // Export is offered only for characters with at least one selected saved
                    // entry. Drafts are never exported, so a selection of only drafts shows just
                    // the delete action.
                    if (type == PersonaType.CHARACTER && selectedEntries.isNotEmpty()) {
                        add(
                            BarAction(
                                exportLabel,
                                false,
                                {
                                    exportAction(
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
                    // Delete is always offered in selection mode, even when the selection holds
                    // only drafts.
                    add(
                        BarAction(
                            deleteLabel,
                            true,
                            {
                                bulkDeleteAction(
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

                NokoToggleButtonGroup(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 8.dp),
                    content = { actions.forEach { toggle(it, destructiveColors) } },
                )
            }

            // The search field is hidden during selection mode even if search is active, so the
            // action bar and the search field never show together.
            AnimatedVisibility(
                visible = !selectionState.isActive && searchActiveState.value,
                enter = defaultVisibilityEnter(LocalNokoMotion.current),
                exit = defaultVisibilityExit(LocalNokoMotion.current),
            ) {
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

            val query = searchQueryState.value
            // A blank query, whether empty or only whitespace, returns the full draft list.
            // Otherwise the query is a case-insensitive substring match on name or description,
            // recomputed only when the list or query changes.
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
            // Saved entries are filtered by the same rule as drafts, so both sections always
            // reflect the same query.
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

            // The empty state appears only when both filtered lists are empty. A search with no
            // matches shows the same message as having no items at all.
            if (filtered.isEmpty() && filteredDraft.isEmpty()) {
                NokoEmptyState(
                    message = stringResource(
                        if (type == PersonaType.PERSONA) Res.string.persona_list_empty_personas else Res.string.persona_list_empty_characters,
                    ),
                    icon = Icons.Rounded.Person,
                )
            } else {
                // The draft section is included only when at least one draft matches the current
                // query.
                val includeDraftSection = filteredDraft.isNotEmpty()
                // The inset value is turned into dp and added to the scaffold's bottom padding, so
                // the last item can scroll clear of the bottom bar.
                val bottomBarInset = LocalNokoBottomBarInset.current.value.dp
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                    contentPadding = PaddingValues(bottom = paddingValues.calculateBottomPadding() + bottomBarInset),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    personaListItems(
                        includeDraftSection = includeDraftSection,
                        filteredDraftEntries = filteredDraft,
                        filteredEntries = filtered,
                        selectionState = selectionState,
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

/**
 * When deleteAll is true, the count is ignored and a fixed title is shown.
 */
@Composable
private fun PersonaListTitle(deleteAll: Boolean, titlePlural: PluralStringResource, count: Int) {
    val characterDeleteAllTitle = if (deleteAll) {
        stringResource(Res.string.persona_list_delete_all_title)
    } else {
        // The count is passed both to choose the plural form and as the format argument. For count
        // 3, the "other" form is chosen and filled with 3.
        pluralStringResource(titlePlural, count, count)
    }
    Text(
        text = characterDeleteAllTitle
    )
}
