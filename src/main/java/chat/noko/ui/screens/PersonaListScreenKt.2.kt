package chat.noko.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonGroupScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.model.PersonaEntry
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.characters_scope_explore
import chat.noko.shared.resources.characters_scope_local
import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterDraftLoadState
import chat.noko.ui.components.NokoToggleButtonGroup
import chat.noko.ui.platform.BiometricAuthenticator
import chat.noko.ui.platform.BiometricResult
import chat.noko.ui.platform.NokoHaptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
private fun CharacterScopeTabs(
    onExploreTab: Boolean,
    onSelect: (Boolean) -> Unit,
) {
    // The order matters: index 1 is the explore tab, so swapping these entries would invert both
    // the checked state and the selection.
    val labels = listOf(
        stringResource(Res.string.characters_scope_local),
        stringResource(Res.string.characters_scope_explore),
    )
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

private fun readManageOpen(manageOpen: MutableState<Boolean>): Boolean = manageOpen.value

private fun writeManageOpen(manageOpen: MutableState<Boolean>, value: Boolean) {
    manageOpen.value = value
}

private fun closeSearch(searchActive: MutableState<Boolean>, searchQuery: MutableState<String>) {
    // Closing the search also clears the query, so reopening the search starts empty rather than
    // showing a stale filter.
    writeSearchActive(searchActive, false); writeSearchQuery(searchQuery, "")
}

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

private fun startExport(
    exportTargets: MutableState<List<PersonaEntry>>,
    showPassphraseDialog: MutableState<Boolean>,
    targets: List<PersonaEntry>,
) {
    // The targets are stored before the dialog is shown, so the dialog never opens with an older
    // target list.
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
    // With biometric auth off, the export starts synchronously and no coroutine is launched.
    if (!readBiometricAuth(biometricAuth)) {
        startExport(exportTargets, showPassphraseDialog, targets); return
    }
    scope.launch {
        // Exactly one target uses the singular title. Any other count, zero included, fills the
        // "%1$d" placeholder in the plural title, so 3 targets turns "%1$d" into "3".
        val title = if (targets.size == 1) exportBiomTitleOne else exportBiomTitleCount.replace("%1\$d", targets.size.toString())
        when (biometric.authenticate(title, exportBiomSubtitle, commonCancelLabel)) {
            BiometricResult.Success -> startExport(exportTargets, showPassphraseDialog, targets)
            // On failure nothing is written, so a previous export target list stays in place.
            BiometricResult.Failed -> haptics.reject()
            // An unavailable authenticator opens the passphrase dialog just as Success does. Only
            // Failed blocks the export, and it leaves the targets and dialog state untouched.
            BiometricResult.Unavailable -> startExport(exportTargets, showPassphraseDialog, targets)
        }
    }
}
