package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect

@Composable
actual fun ApplyScreenSecurity(enabled: Boolean) {
    // Keyed on enabled, so each toggle reapplies capture exclusion; if no window is held yet,
    // nothing is applied and no retry happens until enabled changes.
    LaunchedEffect(enabled) {
        DesktopWindowHolder.window?.let { setWindowExcludedFromCapture(it, enabled) }
    }
    DisposableEffect(Unit) { onDispose { } }
}

@Composable
actual fun ApplyHideFromRecents(enabled: Boolean) = Unit

@Composable
actual fun ApplyClipboardClearOnBackground(enabled: Boolean) = Unit
