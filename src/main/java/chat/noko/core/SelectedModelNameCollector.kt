/*
 * Maps each DataStore Preferences snapshot to the selected model name string for the wrapped
 * downstream collector that SelectedModelNameFlow supplies.
 */
package chat.noko.core

import kotlinx.coroutines.flow.FlowCollector

class SelectedModelNameCollector<T>(private val downstream: FlowCollector<String>) : FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        // A missing SELECTED_MODEL_NAME key emits an empty string rather than null, so empty means
        // unset.
        downstream.emit(value[SettingsManager.SELECTED_MODEL_NAME] ?: "")
    }
}
