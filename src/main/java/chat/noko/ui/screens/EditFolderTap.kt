/*
 * Click handler that plays a tap haptic, then puts its folder into the shared edit-target state so
 * that folder becomes the one being edited.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.model.ChatFolder
import chat.noko.ui.platform.NokoHaptics

internal class EditFolderTap(
    private val haptics: NokoHaptics,
    private val folder: ChatFolder,
    private val folderEditTarget: MutableState<ChatFolder?>,
) : () -> Unit {
    override fun invoke() { haptics.tap(); folderEditTarget.value = folder }
}
