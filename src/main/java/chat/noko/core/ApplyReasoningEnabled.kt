/*
 * Sets REASONING_ENABLED in the given preferences; both true and false are stored.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyReasoningEnabled(prefs: MutablePreferences, enabled: Boolean) {
  prefs.set(SettingsManager.REASONING_ENABLED, enabled)
}
