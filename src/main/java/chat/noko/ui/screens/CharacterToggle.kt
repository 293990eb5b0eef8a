/*
 * Checkbox callback for one character: fires a toggle haptic, then adds or drops its index from
 * the selection.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.toggle

internal class CharacterToggle(
    private val haptics: NokoHaptics,
    private val selected: SnapshotStateList<Int>,
    private val index: Int,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        haptics.toggle(checked)
        if (checked) {
            selected.add(index)
        } else {
            // Removes the value index, not the element at that position.
            selected.remove(index)
        }
    }
}
