package chat.noko.ui.screens

import chat.noko.core.SettingsManager

/**
 * Persists the "CE Reasoning Enabled" setting.
 */
suspend fun applyCeReasoning(enabled: Boolean) {
    // Changes only this flag, not the selected model or preset.
    SettingsManager.setCeReasoningEnabled(enabled)
}
