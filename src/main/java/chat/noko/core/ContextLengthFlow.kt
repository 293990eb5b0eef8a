/*
 * Adapts a Preferences flow into context-length values by wrapping the caller's collector.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContextLengthFlow(
    private val source: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Equal values are not deduplicated, so every upstream emission reaches the caller.
        source.collect(ContextLengthCollector(collector))
    }
}
