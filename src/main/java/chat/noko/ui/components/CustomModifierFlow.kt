package chat.noko.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import chat.noko.model.CustomModifier

/**
 * Overlay flow for the custom-modifier screen. Plain state holder;
 * [Overlay] shows the editor while one is open and returns whether it did.
 */
class CustomModifierFlow(
    private val onSave: (index: Int?, modifier: CustomModifier) -> Unit,
    private val onDelete: (index: Int) -> Unit
) {
    /** null index = creating a new modifier, non-null = editing the one at that index. */
    private var editing by mutableStateOf<Pair<Int?, CustomModifier>?>(null)

    /**
     * Picks the lowest free "modN" tag, starting at 1: with tags mod1 and mod3 taken, the new one
     * gets mod2. The sequence is unbounded, so it always finds one.
     */
    fun launchNew(modifiers: List<CustomModifier>) {
        // Auto-generate a default tag not already in use.
        val tag = generateSequence(1) { it + 1 }.map { "mod$it" }.first { t ->
            modifiers.none { it.tag == t }
        }
        editing = null to CustomModifier(tag = tag, name = "", description = "")
    }

    fun launchEdit(index: Int, value: CustomModifier) {
        editing = index to value
    }

    @Composable
    fun Overlay(): Boolean {
        // Returns false without composing anything when no editor is open, so the caller can show
        // its own content instead.
        val state = editing ?: return false
        val index = state.first
        val modifier = state.second
        CustomModifierScreen(
            modifier = modifier,
            isNew = index == null,
            onCancel = { editing = null },
            onConfirm = { saved ->
                onSave(index, saved)
                editing = null
            },
            onDelete = index?.let {
                {
                    onDelete(it)
                    editing = null
                }
            }
        )
        return true
    }
}
