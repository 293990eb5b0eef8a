/*
 * Stores the flag under SHOW_CHAT_WALLPAPERS in the given preferences, replacing any prior value.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyShowChatWallpapers(prefs: MutablePreferences, enabled: Boolean) {
  prefs.set(SettingsManager.SHOW_CHAT_WALLPAPERS, enabled)
}
