package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes the selected model's id and name, plus its context length and
 * reserve input rate when they are positive.
 */
internal fun applySelectedModel(
  prefs: MutablePreferences,
  id: String,
  name: String,
  contextLength: Int?,
  reserveInputMicrosPerMtok: Long?,
) {
  // Missing values clear the stored ones only when the model changes;
  // otherwise the previous values for the same model are kept.
  val switchingModel = prefs.get(SettingsManager.SELECTED_MODEL_ID) != id
  // The previous id is read before this write, so the switch check must stay above it.
  prefs.set(SettingsManager.SELECTED_MODEL_ID, id)
  prefs.set(SettingsManager.SELECTED_MODEL_NAME, name)
  // Zero or negative lengths count as missing, e.g. 0 keeps the old value for the same model.
  if (contextLength != null && contextLength > 0) {
    prefs.set(SettingsManager.SELECTED_MODEL_CONTEXT_LENGTH, contextLength)
  } else if (switchingModel) {
    prefs.remove(SettingsManager.SELECTED_MODEL_CONTEXT_LENGTH)
  }
  // Zero or negative rates count as missing, like the context length.
  if (reserveInputMicrosPerMtok != null && reserveInputMicrosPerMtok > 0) {
    prefs.set(
      SettingsManager.SELECTED_MODEL_RESERVE_INPUT_MICROS_PER_MTOK,
      reserveInputMicrosPerMtok,
    )
  } else if (switchingModel) {
    prefs.remove(SettingsManager.SELECTED_MODEL_RESERVE_INPUT_MICROS_PER_MTOK)
  }
}
