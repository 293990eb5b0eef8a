package chat.noko.ui.screens

import androidx.compose.material3.ButtonGroupScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import chat.noko.model.PersonaEntry
import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterAuthoringDraftStore
import chat.noko.ui.components.NokoToggleButton
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun bulkDeleteConfirmed(
    haptics: NokoHaptics,
    selection: SelectionModeState,
    scope: CoroutineScope,
    pendingDeletePersonas: MutableState<List<PersonaEntry>>,
    pendingDeleteDrafts: MutableState<List<CharacterAuthoringDraft>>,
    error: MutableState<String?>,
    draftStore: CharacterAuthoringDraftStore?,
    genericFailure: String,
) {
    haptics.reject()
    // Snapshot both pending lists before they are reset below, or the launched delete would
    // receive empty lists.
    val personas = pendingDeletePersonas.value
    val drafts = pendingDeleteDrafts.value
    pendingDeletePersonas.value = emptyList()
    pendingDeleteDrafts.value = emptyList()
    selection.clear()
    scope.launch {
        PersonaListScreenBulkDelete(
            drafts = drafts, personas = personas, error = error,
            draftStore = draftStore, genericFailure = genericFailure,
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
    exportPassphrase.value = passphrase
    showPassphraseDialog.value = false

    val defaultName = if (exportingPersonas.value.size == 1) {
        // Characters other than ASCII letters, digits, '.', '_' and '-' become '_', capped at 50
        // chars; "Mia & Co" gives "Mia___Co".
        exportingPersonas.value.first().name.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(50)
    } else {
        "noko_characters_${exportingPersonas.value.size}"
    }
    // Captured before launch so the export uses the selection made at confirm time.
    val personasToExport = exportingPersonas.value
    val passphraseChars = exportPassphrase.value.toCharArray()
    // Clear the plaintext passphrase state immediately — we have the CharArray.
    exportPassphrase.value = ""

    scope.launch {
        PersonaListScreenExport(
            personas = personasToExport, passphraseChars = passphraseChars,
            picker = picker, defaultName = defaultName,
            haptics = haptics, exportingPersonas = exportingPersonas,
        )
    }
}

private fun ButtonGroupScope.characterScopeTabsGroup(
    labels: List<String>,
    onExploreTab: Boolean,
    onSelect: (Boolean) -> Unit,
) {
    // Index 0 is the non-explore tab and index 1 is Explore; labels needs at least two entries in
    // that order.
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
