package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

/** Marks the wallpaper prompt as shown; the flag is only ever set to true. */
internal fun applyWallpaperPromptShown(prefs: MutablePreferences) {
  // There is no call that sets this flag back to false.
  prefs[SettingsManager.WALLPAPER_PROMPT_SHOWN] = true
}
