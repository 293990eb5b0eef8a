/*
 * Handles a tap on a persona row: outside group mode it hands the entry to onSelect, while in
 * group mode it toggles the entry's id in the shared group selection.
 */
package chat.noko.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PersonaRowClick(
    private val onSelect: (chat.noko.model.PersonaEntry) -> Unit,
    private val entry: chat.noko.model.PersonaEntry,
    private val inGroupSelection: Boolean,
    private val rowHaptics: chat.noko.ui.platform.NokoHaptics,
    private val groupSelection: SnapshotStateList<String>,
    private val groupModeState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!groupModeState.value) {
            onSelect(entry)
        } else if (inGroupSelection) {
            rowHaptics.tick()
            groupSelection.remove(entry.id)
        } else if (groupSelection.size < GROUP_CAST_MAX) {
            // An id is added only while the selection holds fewer than GROUP_CAST_MAX ids; once
            // full, the tap does nothing and gives no haptic tick.
            rowHaptics.tick()
            groupSelection.add(entry.id)
        }
    }
}
