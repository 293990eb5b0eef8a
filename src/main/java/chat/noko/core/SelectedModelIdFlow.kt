/*
 * Cold adapter: every collect subscribes upstream anew and wraps the caller's collector in a
 * SelectedModelIdCollector.
 */
package chat.noko.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each Preferences snapshot to the selected model id, emitting once per upstream snapshot.
 */
class SelectedModelIdFlow(private val upstream: Flow<androidx.datastore.preferences.core.Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SelectedModelIdCollector<String>(collector))
    }
}
