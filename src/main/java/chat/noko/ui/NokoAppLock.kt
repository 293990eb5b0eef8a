package chat.noko.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * True while the app is locked.
 */
val LocalNokoAppLocked = staticCompositionLocalOf { false }
