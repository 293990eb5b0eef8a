package chat.noko.ui.components

import androidx.compose.runtime.staticCompositionLocalOf

/** Whether the UI runs inside the desktop window shell (wide rail layout); this build always does. */
val LocalNokoDesktopShell = staticCompositionLocalOf { true }
