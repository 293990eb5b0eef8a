package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Adapts pop to a no-argument callback over a fixed stack and bottom-bar callback.
 */
private class SettingsPopAction10(
    private val stack: SnapshotStateList<SettingsRoute>,
    private val onBottomBarHidden: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() = pop(stack, onBottomBarHidden)
}
