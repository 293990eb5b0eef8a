package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.flow.first

/**
 * Applies all settings changes for CE mode: set the flag, then either switch
 * back to Selkie with the default preset when CE mode is disabled, or select
 * a CE model and align its preset when CE mode is enabled.
 */
suspend fun applyCeMode(enabled: Boolean) {
    // The flag is stored before either branch, so it persists even when the model is left
    // unchanged below.
    SettingsManager.setCeModeEnabled(enabled)
    // Disabling always resets both model and preset, whatever was selected before.
    if (!enabled) {
        SettingsManager.setSelectedModel(
            id = "selkie",
            name = "Selkie",
        )
        SettingsManager.setSelectedPresetId("default")
        return
    }
    // first() reads one snapshot of the stored id; it does not keep observing.
    val currentId = SettingsManager.selectedModelId.first()
    // Turning CE mode ON: if a model containing '/' is already selected,
    // do not touch the selected model — respect the user's existing choice.
    if (currentId.contains('/')) return
    // Otherwise switch to a CE model and align the preset to it.
    SettingsManager.setSelectedModel(
        id = "deepseek/deepseek-v4-flash-0731",
        name = "DeepSeek V4 Flash 0731",
        maxContextLength = 1_048_576,
    )
    // Runs only after switching models, so an existing slash-containing choice keeps its preset.
    SettingsManager.alignPresetToModel(
        modelId = "deepseek/deepseek-v4-flash-0731",
        ceModeEnabled = true,
    )
}
