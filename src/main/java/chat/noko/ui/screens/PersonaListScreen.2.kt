package chat.noko.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.ButtonGroupScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.model.ChatSessionMeta
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.home_selected_count
import chat.noko.ui.components.NokoBackNavButton
import chat.noko.ui.components.NokoBarFab
import chat.noko.ui.components.NokoButtonPosition
import chat.noko.ui.components.NokoGroupIconButton
import chat.noko.ui.platform.BiometricAuthenticator
import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Lets the user pick a persona file and routes its bytes to the import callback. */
private fun requestImport(
    scope: CoroutineScope,
    picker: FilePicker,
    onImport: ((bytes: ByteArray) -> Unit)?,
) {
    scope.launch {
        // Only png, json and nokc files are offered, and the raw bytes are passed on as they are.
        val picked = picker.pickFile(listOf("png", "json", "nokc"))
        // A cancelled pick yields null and imports nothing; with a null onImport the bytes are
        // dropped.
        if (picked != null) onImport?.invoke(picked.bytes)
    }
}

/** The most-recent chat sessions. */
private fun recentChatsOf(recentChats: State<List<ChatSessionMeta>>): List<ChatSessionMeta> {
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
    // Passing null removes the FAB, so it is hidden while selecting, on the explore tab, or when
    // creating isn't allowed.
    onBarFab(
        if (selection.isActive || onExploreTab.value || !canCreate) null
        else NokoBarFab(Icons.Rounded.Add, addLabel, { currentCreate.value() }),
    )
    // Clearing on dispose keeps this page's FAB from staying in the bar after the page leaves.
    return onDispose { onBarFab(null) }
}

/** The page title, or the selected-count string during multi-select. */
@Composable
private fun titleText(selection: SelectionModeState, title: String) {
    // The count is the number of selected ids.
    Text(if (selection.isActive) stringResource(Res.string.home_selected_count, selection.selectedIds.size) else title)
}

/** The navigation slot: clear selection while selecting, otherwise the back arrow. */
@Composable
private fun navigationIcon(selection: SelectionModeState, haptics: NokoHaptics, onBack: () -> Unit) {
    if (selection.isActive) {
        // Keyed on haptics and selection, so the same click lambda is reused across recompositions
        // and rebuilt only when either changes.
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
@Composable
private fun ButtonGroupScope.toggleButtons(
    canSearch: Boolean, canManage: Boolean, searchLabel: String, headerIconColors: IconButtonColors,
    moreLabel: String, searchActive: MutableState<Boolean>,
    searchQuery: MutableState<String>, manageOpen: MutableState<Boolean>,
) {
    if (canSearch) {
        // With both toggles shown, search is Leading and manage is Trailing; with only one, it is
        // Single.
        val position = if (canManage) NokoButtonPosition.Leading else NokoButtonPosition.Single
        // A tap while search is open goes through closeSearch with the query state, rather than
        // only resetting searchActive.
        NokoGroupIconButton(
            onClick = {
                if (searchActive.value) closeSearch(searchActive, searchQuery)
                else searchActive.value = true
            },
            position = position,
            modifier = Modifier.size(44.dp),
            contentDescription = searchLabel,
            colors = headerIconColors,
            content = { searchIcon(searchLabel, searchActive) },
        )
    }
    if (canManage) {
        val position = if (canSearch) NokoButtonPosition.Trailing else NokoButtonPosition.Single
        NokoGroupIconButton(
            onClick = { manageOpen.value = !manageOpen.value },
            position = position,
            modifier = Modifier.size(44.dp),
            contentDescription = moreLabel,
            colors = headerIconColors,
            content = { moreIcon(moreLabel) },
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
    exportTargets: MutableState<List<String>>,
    showPassphraseDialog: MutableState<Boolean>,
    exportBiomTitleOne: String,
    exportBiomTitleCount: String,
    biometric: BiometricAuthenticator,
    exportBiomSubtitle: String,
    commonCancelLabel: String,
) {
    haptics.tap()
    // The sheet is closed before the export request, so it does not stay open behind the biometric
    // or passphrase step.
    manageOpen.value = false
    // entries.value is read at tap time, so the export covers the personas listed at that moment.
    requestExportWithBiometric(
        scope, biometricAuth, exportTargets, showPassphraseDialog,
        exportBiomTitleOne, exportBiomTitleCount, biometric, exportBiomSubtitle, commonCancelLabel, haptics,
        entries.value,
    )
}
