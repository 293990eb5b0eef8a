package chat.noko.ui.screens

import chat.noko.core.SettingsManager

/** Dynamic-color apply seam: persists the toggle. */
internal val applyDynamicColor: suspend (Boolean) -> Unit = { SettingsManager.setDynamicColor(it) }
