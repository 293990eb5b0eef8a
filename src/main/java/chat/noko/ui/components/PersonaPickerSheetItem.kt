/*
 * Renders one picker row per list index, drawing the persona content on a Surface whose background
 * marks selection. In group mode a click toggles the persona's id in the shared groupSelection
 * list; otherwise it reports the id through onSelect. groupMode is read both during composition
 * and inside the click handler, so the handler follows the mode at click time.
 */
package chat.noko.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.rememberNokoHaptics

// Row for one persona in the picker list, looked up by item index.
internal class PersonaPickerSheetItem(
    private val items: List<PersonaEntry>,
    private val groupSelection: SnapshotStateList<String>,
    private val selectedId: String?,
    private val onSelect: (String) -> Unit,
    private val groupMode: MutableState<Boolean>,
    private val onShowInExplore: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Membership counts only while group mode is on, so leftover ids in groupSelection do not
        // highlight rows in single mode.
        val inGroupSelection = groupMode.value && entry.id in groupSelection
        // Single mode highlights only the row whose id equals selectedId; a null selectedId
        // highlights none.
        val isSelected = if (groupMode.value) inGroupSelection else entry.id == selectedId
        val rowHaptics = rememberNokoHaptics()
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(onSelect, entry, inGroupSelection, rowHaptics) {
                        {
                            rowHaptics.go()
                            if (groupMode.value) {
                                // inGroupSelection is captured from the last composition and is a
                                // remember key, so the toggle direction matches the state the row
                                // shows.
                                if (inGroupSelection) groupSelection.remove(entry.id)
                                else groupSelection.add(entry.id)
                            } else {
                                onSelect(entry.id)
                            }
                        }
                    },
                ),
            color = if (isSelected) MaterialTheme.colorScheme.secondaryContainer
            else Color.Transparent,
        ) {
            PersonaRowContent(entry, inGroupSelection, onShowInExplore, groupMode)()
        }
    }
}
