/*
 * Adapts a Preferences flow into a Boolean flow. Each collect starts a fresh upstream collection
 * through a new ReasoningEnabledCollector.
 */
package chat.noko.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each Preferences snapshot to the reasoning flag, one Boolean per upstream emission, with no
 * deduplication.
 */
class ReasoningEnabledFlow(private val upstream: Flow<androidx.datastore.preferences.core.Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ReasoningEnabledCollector<Boolean>(collector))
    }
}
