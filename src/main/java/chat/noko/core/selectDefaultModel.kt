package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

/** Ставит умолчанием модель Selkie. Пишем и id, и отображаемое имя, чтобы имя не рассинхронилось с id. */
internal fun selectDefaultModel(prefs: MutablePreferences) {
    // The id and the display name are always written together in one edit.
    prefs[SettingsManager.SELECTED_MODEL_ID] = "selkie"
    prefs[SettingsManager.SELECTED_MODEL_NAME] = "Selkie"
}
