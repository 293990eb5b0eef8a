/*
 * Launches a coroutine in the receiver scope that renames the given folder to the text held in a
 * name state.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.core.ChatStorage
import chat.noko.model.ChatFolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.renameFolder(folder: ChatFolder, name: MutableState<String>) {
            // The name state is read inside the launched block, not at call time.
            launch { ChatStorage.renameFolder(folder.id, name.value) }
        }
