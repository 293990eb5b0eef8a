/*
 * Folder-chip click handler that ticks haptically, then toggles the shared selected-folder id.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.model.ChatFolder
import chat.noko.ui.platform.NokoHaptics

/** Toggles the folder filter: tapping the selected folder clears it. */
internal class SelectFolderTap(
    private val haptics: NokoHaptics,
    private val folder: ChatFolder,
    private val selectedFolderId: MutableState<String?>,
) : () -> Unit {
                        /**
                         * Selection "a" with folder "a" becomes null, which clears the filter; a
                         * selection of null or "b" becomes "a".
                         */
                        override fun invoke() { haptics.tick(); selectedFolderId.value = if (selectedFolderId.value == folder.id) null else folder.id }
                    }
