package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the theme mode by its enum name. */
internal fun applyThemeMode(prefs: MutablePreferences, mode: ThemeMode) {
  // Stored by enum name, so renaming a ThemeMode constant changes stored values.
  prefs.set(SettingsManager.THEME_MODE, mode.name)
}
