package chat.noko.shared

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * True inside the desktop window, where the tab shell keeps its wide layout down to medium widths.
 */
val LocalNokoDesktopShell = staticCompositionLocalOf { false }
