package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.core.SettingsManager

/**
 * Persists the drafted API key through [SettingsManager].
 */
suspend fun saveCeApiKey(keyDraft: MutableState<String>) {
    // The key is saved as ceKeyDraft returns it from the draft.
    SettingsManager.setApiKey(ceKeyDraft(keyDraft))
}
