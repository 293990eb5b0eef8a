package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the language tag as given. */
internal fun applyAppLanguage(prefs: MutablePreferences, tag: String) {
  // The tag is not validated or normalized here; callers pass the final form.
  prefs.set(SettingsManager.APP_LANGUAGE, tag)
}
