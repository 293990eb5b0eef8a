/*
 * Maps each DataStore Preferences snapshot to the reasoning-enabled Boolean and hands it to the
 * wrapped downstream collector that ReasoningEnabledFlow supplies.
 */
package chat.noko.core

import kotlinx.coroutines.flow.FlowCollector

class ReasoningEnabledCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        // A missing REASONING_ENABLED key reads as false, so absent and disabled look the same
        // downstream.
        downstream.emit(value[SettingsManager.REASONING_ENABLED] ?: false)
    }
}
