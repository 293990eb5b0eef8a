package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.ui.platform.NokoHaptics

/** Haptics apply seam: persists the toggle. */
internal val applyHapticsEnabled: suspend (Boolean, NokoHaptics) -> Unit =
  { enabled, haptics ->
    SettingsManager.setHapticsEnabled(enabled)
    // Acknowledge enabling with a pulse.
    if (enabled) haptics.toggleOn()
  }
