/*
 * Sets CE_REASONING_ENABLED in the given preferences, overwriting any earlier value.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyCeReasoningEnabled(prefs: MutablePreferences, enabled: Boolean) {
  prefs.set(SettingsManager.CE_REASONING_ENABLED, enabled)
}
