package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the bracket's wire value. null clears the stored bracket.
 */
internal fun applyAgeBracket(prefs: MutablePreferences, bracket: AgeBracket?) {
  // A null bracket removes the key, so reads see it absent, not empty.
  if (bracket == null) prefs.remove(SettingsManager.AGE_BRACKET)
  else prefs.set(SettingsManager.AGE_BRACKET, bracket.wire)
}
