/*
 * Click handler for a character filter chip: it plays a tick, then clears the shared selection if
 * this character is already selected and selects it otherwise.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.ui.platform.NokoHaptics

internal class CharacterFilterAction(
    private val haptics: NokoHaptics,
    private val isSelected: Boolean,
    private val charId: String,
    private val selectedCharacterId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        haptics.tick()
        selectedCharacterId.value = if (isSelected) null else charId
    }
}
