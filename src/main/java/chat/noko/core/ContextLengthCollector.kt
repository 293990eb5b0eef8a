/*
 * Turns each Preferences snapshot into the selected context length and passes it to the downstream
 * Int collector.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ContextLengthCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key yields 0.
        downstream.emit(value[SettingsManager.SELECTED_MODEL_CONTEXT_LENGTH] ?: 0)
    }
}
