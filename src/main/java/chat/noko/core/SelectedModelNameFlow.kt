/*
 * Cold adapter: every collect subscribes upstream anew and wraps the caller's collector in a
 * SelectedModelNameCollector.
 */
package chat.noko.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each Preferences snapshot to the selected model name, emitting once per upstream snapshot.
 */
class SelectedModelNameFlow(private val upstream: Flow<androidx.datastore.preferences.core.Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SelectedModelNameCollector<String>(collector))
    }
}
