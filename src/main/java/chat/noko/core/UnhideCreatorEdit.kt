package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

// Drops [id] from the hidden-creator map; an empty map removes the key altogether.
fun unhideCreatorEdit(id: String, prefs: MutablePreferences) {
    // A missing preference decodes through the same path, so unhiding an unknown id leaves the key
    // absent rather than writing an empty map.
    val cur = SettingsManager.decodeHiddenCreators(prefs[SettingsManager.HIDDEN_CREATORS]) - id
    if (cur.isEmpty()) {
        // Removing the key keeps an empty map from being stored as an encoded value.
        prefs.remove(SettingsManager.HIDDEN_CREATORS)
    } else {
        prefs[SettingsManager.HIDDEN_CREATORS] = SettingsManager.encodeHiddenCreators(cur)
    }
}
