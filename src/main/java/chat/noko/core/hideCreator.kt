package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

/** Скрыть создателя: добавляет его id и ник в таблицу скрытых. */
internal fun hideCreator(prefs: MutablePreferences, id: String, nickname: String) {
    // Adding an id that is already hidden replaces its nickname rather than adding a second entry.
    val cur = SettingsManager.decodeHiddenCreators(prefs[SettingsManager.HIDDEN_CREATORS])
    prefs[SettingsManager.HIDDEN_CREATORS] = SettingsManager.encodeHiddenCreators(cur + (id to nickname))
}
