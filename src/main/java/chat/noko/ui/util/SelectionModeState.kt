/*
 * Holds a list's selected ids in snapshot state, so readers recompose when the selection changes.
 * rememberSelectionMode keeps one instance per composition.
 */
package chat.noko.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember

/**
 * Multi-select mode for a list: selection mode is active while at least one id is selected, so
 * toggling the last one off leaves it.
 */
@Stable
class SelectionModeState {
    /**
     * select and toggle never add an id that is already present, so each id appears at most once.
     */
    private val ids = mutableStateListOf<String>()

    /** The selected ids, in the order they were picked. */
    val selectedIds: List<String> get() = ids

    val isActive: Boolean get() = ids.isNotEmpty()

    fun isSelected(id: String): Boolean = id in ids

    fun toggle(id: String) {
        // remove returns false when the id is absent, and only then is the id added. A second
        // toggle of the same id therefore undoes the first.
        if (!ids.remove(id)) ids.add(id)
    }

    fun select(id: String) {
        if (id !in ids) ids.add(id)
    }

    fun clear() {
        ids.clear()
    }
}

@Composable
fun rememberSelectionMode(): SelectionModeState = remember { SelectionModeState() }
