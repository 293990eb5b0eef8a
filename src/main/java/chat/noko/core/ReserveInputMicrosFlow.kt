/*
 * Adapts a Preferences flow into Long reserve values by wrapping the caller's collector.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReserveInputMicrosFlow(
    private val source: Flow<Preferences>
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Repeated equal values are forwarded, because each upstream emission maps to exactly one
        // emission.
        source.collect(ReserveInputMicrosCollector(collector))
    }
}
