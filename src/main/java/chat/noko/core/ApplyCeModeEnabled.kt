/*
 * Sets CE_MODE_ENABLED in the given preferences; false is written as a value, not removed.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyCeModeEnabled(prefs: MutablePreferences, enabled: Boolean) {
  prefs.set(SettingsManager.CE_MODE_ENABLED, enabled)
}
