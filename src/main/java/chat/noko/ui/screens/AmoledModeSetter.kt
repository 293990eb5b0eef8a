package chat.noko.ui.screens

import chat.noko.core.SettingsManager

/** AMOLED-mode apply seam: persists the toggle. */
internal val applyAmoledMode: suspend (Boolean) -> Unit = { SettingsManager.setAmoledMode(it) }
