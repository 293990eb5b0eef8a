/*
 * Writes the flag under DYNAMIC_COLOR in the given preferences; false is kept as a value.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyDynamicColor(prefs: MutablePreferences, enabled: Boolean) {
  prefs.set(SettingsManager.DYNAMIC_COLOR, enabled)
}
