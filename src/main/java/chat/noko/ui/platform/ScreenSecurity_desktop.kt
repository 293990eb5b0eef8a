/*
 * Composable hooks for desktop privacy settings: only screen-capture exclusion acts, and it is
 * re-applied to the held window each time enabled changes.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect

@Composable
fun ApplyScreenSecurity(enabled: Boolean) {
    LaunchedEffect(enabled) {
        // Skipped while no window is held.
        DesktopWindowHolder.window?.let { setWindowExcludedFromCapture(it, enabled) }
    }
    DisposableEffect(Unit) { onDispose { } }
}

@Composable
fun ApplyHideFromRecents(enabled: Boolean) = Unit

@Composable
fun ApplyClipboardClearOnBackground(enabled: Boolean) = Unit
