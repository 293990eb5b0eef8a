/*
 * Renders one folder chip inside a lazy list, marking it selected when its id equals the shared
 * selected-folder state, and wiring select and edit taps that are built with that state and the
 * edit-target state.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import chat.noko.model.ChatFolder
import chat.noko.ui.platform.NokoHaptics

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.FolderChipItemContent(
    folder: ChatFolder,
    selectedFolderId: MutableState<String?>,
    folderEditTarget: MutableState<ChatFolder?>,
    haptics: NokoHaptics,
) {
    val name = folder.name
    val isSelected = selectedFolderId.value == folder.id
    // Keyed on haptics and folder, so each tap handler is reused across recompositions until
    // either of them changes.
    val onSelect = remember(haptics, folder) { SelectFolderTap(haptics, folder, selectedFolderId) }
    val onEdit = remember(haptics, folder) { EditFolderTap(haptics, folder, folderEditTarget) }
    FolderChip(name, isSelected, onSelect, onEdit)
}
