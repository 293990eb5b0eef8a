package chat.noko.ui.screens

import chat.noko.core.SettingsManager

/** App-language apply seam: persists the chosen language tag. */
internal val applyAppLanguage: suspend (String) -> Unit = { SettingsManager.setAppLanguage(it) }
