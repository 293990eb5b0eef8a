/*
 * Draws one persona row whose behaviour depends on the shared groupMode flag. Both the highlight
 * and the tap action are decided from that flag when the row composes. In group mode, the
 * highlight comes from whether the entry's id is in groupSelection, and a tap reports the flipped
 * membership through onToggleGroup. Outside group mode, the caller's selected flag drives the
 * highlight and a tap calls onSelect. The row body comes from PersonaRowContent.
 */
package chat.noko.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.rememberNokoHaptics

/**
 * One row of the [PersonaPickerSheet]. Outside group mode a tap picks the entry; in group mode it
 * asks [onToggleGroup] to add or drop it, and the highlight follows the group selection.
 */
@Composable
internal fun PersonaPickerItem(
    entry: PersonaEntry,
    selected: Boolean,
    inGroupSelection: Boolean,
    groupSelection: SnapshotStateList<String>,
    groupMode: MutableState<Boolean>,
    onShowInExplore: ((String) -> Unit)?,
    onSelect: (PersonaEntry) -> Unit,
    onToggleGroup: (Boolean) -> Unit,
) {
    val haptics = rememberNokoHaptics()
    // Reading groupMode.value and the snapshot list here makes the row recompose when either of
    // them changes.
    val highlighted = if (groupMode.value) entry.id in groupSelection else selected
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                if (groupMode.value) {
                    haptics.tick()
                    // The negated flag is the wanted new state: true asks to add the entry, false
                    // asks to drop it.
                    onToggleGroup(!inGroupSelection)
                } else {
                    haptics.go()
                    onSelect(entry)
                }
            },
        color = if (highlighted) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
    ) {
        // The value PersonaRowContent returns is invoked at once by the trailing (), inside this
        // Surface's content.
        PersonaRowContent(entry, inGroupSelection, onShowInExplore, groupMode)()
    }
}
