/*
 * Turns each Preferences snapshot into the selected preset id for the downstream String collector.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PresetIdCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields "default" rather than null.
        downstream.emit(value[SettingsManager.SELECTED_PRESET_ID] ?: "default")
    }
}
