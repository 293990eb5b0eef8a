package chat.noko.ui.screens

import chat.noko.core.SettingsManager

/** Reduce-motion apply seam: persists the toggle. */
internal val applyReduceMotion: suspend (Boolean) -> Unit = { SettingsManager.setReduceMotion(it) }
