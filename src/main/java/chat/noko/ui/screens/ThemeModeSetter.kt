package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.core.ThemeMode

/** Theme-mode apply seam: persists the chosen [ThemeMode]. */
internal val applyThemeMode: suspend (ThemeMode) -> Unit = { SettingsManager.setThemeMode(it) }
