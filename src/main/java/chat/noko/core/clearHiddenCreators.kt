package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Убирает таблицу скрытых создателей из настроек целиком.
 */
internal fun clearHiddenCreators(prefs: MutablePreferences) {
    // Removes the whole key, so a later decode sees null rather than an empty table.
    prefs.remove(SettingsManager.HIDDEN_CREATORS)
}
