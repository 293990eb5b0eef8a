package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

/** Отметить, что подсказка этого типа показана в данный день. Хранит только 8 типов
 *  с самыми свежими днями. */
internal fun noteSuggestionShown(prefs: MutablePreferences, type: String, epochDay: Long) {
    val cur = SettingsManager.decodeSuggestionShown(prefs[SettingsManager.SUGGESTION_SHOWN]).toMutableMap()
    // A repeat showing of a type overwrites its older day.
    cur[type] = epochDay
    // With nine types stored, the one with the oldest day is dropped. Each entry is written as
    // "type:day".
    prefs[SettingsManager.SUGGESTION_SHOWN] = cur.entries
        .sortedByDescending { it.value }.take(8)
        .joinToString(",") { "${it.key}:${it.value}" }
}
