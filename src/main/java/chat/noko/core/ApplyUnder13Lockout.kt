/*
 * Sets UNDER_13_LOCKOUT as given; unlike the wallpaper prompt flag, it can go back to false.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyUnder13Lockout(prefs: MutablePreferences, locked: Boolean) {
  prefs.set(SettingsManager.UNDER_13_LOCKOUT, locked)
}
