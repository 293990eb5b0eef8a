/*
 * Wraps a route stack and bottom-bar callback as a no-argument function that hands both to pop.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

private class SettingsNavPop16(
    private val stack: SnapshotStateList<SettingsRoute>,
    private val onBottomBarHidden: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        pop(stack, onBottomBarHidden)
    }
}
