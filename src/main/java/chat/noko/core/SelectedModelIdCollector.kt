/*
 * Maps each DataStore Preferences snapshot to the selected model id string for the wrapped
 * downstream collector that SelectedModelIdFlow supplies.
 */
package chat.noko.core

import kotlinx.coroutines.flow.FlowCollector

class SelectedModelIdCollector<T>(private val downstream: FlowCollector<String>) : FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        // A missing SELECTED_MODEL_ID key emits an empty string, never null, so callers must treat
        // empty as unset.
        downstream.emit(value[SettingsManager.SELECTED_MODEL_ID] ?: "")
    }
}
