package chat.noko.ui.screens.explore

import androidx.compose.runtime.DisposableEffectResult
import chat.noko.ui.components.NokoBarFab

/** Clears the bar FAB when the effect is disposed. */
class BarFabDisposable(private val onBarFab: (NokoBarFab?) -> Unit) : DisposableEffectResult {
    /**
     * Passing null removes the FAB so no stale action outlives this screen.
     */
    override fun dispose() = onBarFab(null)
}
