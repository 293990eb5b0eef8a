/*
 * Clears focus and hides the software keyboard once the enclosing pane, read from
 * LocalPaneVisible, becomes hidden.
 */
package chat.noko.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

/** Releases focus + hides the IME when this Composable's pane becomes pane-hidden. */
@Composable
fun PaneFocusRelease() {
    val paneVisible = LocalPaneVisible.current
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on visibility, so the effect reruns only when it flips, and becoming visible again
    // does nothing.
    LaunchedEffect(paneVisible) {
        if (!paneVisible) {
            focusManager.clearFocus(force = true)
            keyboard?.hide()
        }
    }
}
