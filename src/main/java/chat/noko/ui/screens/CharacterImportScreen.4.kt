package chat.noko.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.*
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.NokoButtonPosition
import chat.noko.ui.components.NokoListGroupItem
import chat.noko.ui.components.SettingToggleRow
import chat.noko.ui.components.nokoListItemPadding
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.toggle
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

@Composable
private fun ColumnScope.importOptionItems(
    stripHtmlValue: Boolean,
    onStripHtmlChanged: (Boolean) -> Unit,
    formatNameValue: Boolean,
    onFormatNameChanged: (Boolean) -> Unit,
) {
    // The two toggles form one group, with the first Leading and the second Trailing.
    NokoListGroupItem(position = NokoButtonPosition.Leading) {
        SettingToggleRow(
            title = stringResource(Res.string.polkit_strip_html),
            description = stringResource(Res.string.polkit_strip_html_desc),
            checked = stripHtmlValue,
            onCheckedChange = onStripHtmlChanged,
            contentPadding = nokoListItemPadding,
        )
    }
    NokoListGroupItem(position = NokoButtonPosition.Trailing) {
        SettingToggleRow(
            title = stringResource(Res.string.import_format_name),
            description = stringResource(Res.string.import_format_name_desc),
            checked = formatNameValue,
            onCheckedChange = onFormatNameChanged,
            contentPadding = nokoListItemPadding,
        )
    }
}

// Applies the new "format name" setting and re-parses the imported data with it.
private fun onFormatNameToggled(
    haptics: NokoHaptics,
    scope: CoroutineScope,
    formatNameState: MutableState<Boolean>,
    stripHtmlState: MutableState<Boolean>,
    bytes: ByteArray,
    formatState: MutableState<ImportFormat>,
    charactersState: MutableState<List<CharacterCodec.ImportedCharacter>>,
    value: Boolean,
) {
    formatNameState.value = value
    haptics.toggle(value)
    scope.launch { onFormatNameChangedAsync(value) }
    // The reparse gets the new value directly, along with the current strip-HTML setting. It does
    // not wait for the async save launched above.
    reparseExternal(bytes, scope, formatState, charactersState, stripHtmlState.value, value)
}

private fun LazyListScope.characterListItems(
    characters: List<CharacterCodec.ImportedCharacter>,
    selectedIndices: SnapshotStateList<Int>,
    totalCount: Int,
    haptics: NokoHaptics,
) {
    itemsIndexed(characters) { index, character ->
        val checked = selectedIndices.contains(index)
        // A lone row is Single. Otherwise the first row is Leading, the last is Trailing and the
        // rest are Middle. With 3 rows that gives Leading, Middle, Trailing.
        val position = when {
            totalCount == 1 -> NokoButtonPosition.Single
            index == 0 -> NokoButtonPosition.Leading
            index == characters.lastIndex -> NokoButtonPosition.Trailing
            else -> NokoButtonPosition.Middle
        }
        NokoListGroupItem(position = position) {
            CharacterImportRow(
                thumbnailBytes = character.avatarBytes,
                fallbackBytes = null,
                name = character.name,
                checked = checked,
                onCheckedChange = { selected ->
                    setSelected(checked, haptics, selected, selectedIndices, index)
                },
                modifier = nokoListItemModifier,
            )
        }
    }
}

@OptIn(ExperimentalUuidApi::class)
private fun startImport(
    selectedIndices: SnapshotStateList<Int>,
    haptics: NokoHaptics,
    scope: kotlinx.coroutines.CoroutineScope,
    progressState: MutableState<CharacterImportProgress>,
    stateState: MutableState<ImportState>,
    cleanupMedia: CharacterMediaDraft,
    genericErrorMsg: String,
    onComplete: () -> Unit,
    charactersState: MutableState<List<CharacterCodec.ImportedCharacter>>,
    importJobRef: MutableState<Job?>,
    errorMessageState: MutableState<String?>,
    wallpaperPromptShownRef: State<Boolean>,
    wallpaperPromptForState: MutableState<String?>,
) {
    // With nothing selected this returns before the haptic confirm, so no state changes.
    if (selectedIndices.isEmpty()) return
    haptics.confirm()
    // The selection is narrowed by the current progress. The result can be empty even when the
    // selection is not, and then no import starts.
    val sourceIndices = pendingCharacterImportIndices(selectedIndices, progressState.value)
    if (sourceIndices.isEmpty()) return
    // Existing operation ids are kept; only indices without one get a new id.
    val keysWithIds = progressState.value.operationIds.toMutableMap().apply {
        sourceIndices.forEach { sourceIndex ->
            getOrPut(sourceIndex) { Uuid.random().toString() }
        }
    }
    progressState.value = progressState.value.copy(operationIds = keysWithIds)
    // This immutable copy goes to the coroutine, so later writes to progressState do not change
    // the ids it works with.
    val frozenKeys = keysWithIds.toMap()
    stateState.value = ImportState.IMPORTING

    // The operation ids and the IMPORTING state are written before launch, so the coroutine starts
    // from them. The job is kept in importJobRef.
    importJobRef.value = scope.launch {
        runCharacterImport(
            sourceIndices = sourceIndices,
            frozenKeys = frozenKeys,
            cleanupMedia = cleanupMedia,
            genericErrorMsg = genericErrorMsg,
            haptics = haptics,
            onComplete = onComplete,
            charactersState = charactersState,
            progressState = progressState,
            importJobRef = importJobRef,
            errorMessageState = errorMessageState,
            stateState = stateState,
            wallpaperPromptShownRef = wallpaperPromptShownRef,
            wallpaperPromptForState = wallpaperPromptForState,
        )
    }
}

@Composable
private fun RowScope.importButtonLabel(selectedCount: Int) {
    Icon(Icons.Rounded.Check, contentDescription = null)
    Spacer(Modifier.size(8.dp))
    // selectedCount is passed twice: once to pick the plural form and once as the format argument.
    // With 3, the plural form is chosen and it shows 3.
    Text(pluralStringResource(Res.plurals.import_button_count, selectedCount, selectedCount))
}

private fun dismissWallpaperPrompt(
    onComplete: () -> Unit,
    wallpaperPromptForState: MutableState<String?>,
) {
    // The prompt is cleared before onComplete runs.
    wallpaperPromptForState.value = null
    onComplete()
}
