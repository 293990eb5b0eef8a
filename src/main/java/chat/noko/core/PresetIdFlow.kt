/*
 * Adapts a Preferences flow into preset ids by wrapping the caller's collector.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PresetIdFlow(
    private val source: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call collects source once through a new PresetIdCollector.
        source.collect(PresetIdCollector(collector))
    }
}
