/*
 * Adds a day to the comma-separated activity list, skipping days already there.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

/** Записать день активности пользователя в настройки; хранятся последние 30 дней. */
internal fun recordActivityDay(prefs: MutablePreferences, day: String) {
    val cur = (prefs[SettingsManager.ACTIVITY_DAYS]?.split(',')?.filter { it.isNotBlank() } ?: emptyList()).toMutableList()
    if (day !in cur) {
        cur += day; cur.sort()
        // Days are sorted as plain strings, so takeLast(30) keeps the 30 that sort highest.
        prefs[SettingsManager.ACTIVITY_DAYS] = cur.takeLast(30).joinToString(",")
    }
}
