/*
 * Turns each Preferences snapshot into its SELECTED_MODEL_RESERVE_INPUT_MICROS_PER_MTOK value for
 * the downstream Long collector.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ReserveInputMicrosCollector(
    private val downstream: FlowCollector<Long>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key yields 0L, so downstream never receives null.
        downstream.emit(value[SettingsManager.SELECTED_MODEL_RESERVE_INPUT_MICROS_PER_MTOK] ?: 0L)
    }
}
